package app.net;

import app.net.main.MainGame;

/// <summary>
/// Runnable for reconnection.
/// </summary>
public final class ReconnectTask implements Runnable
{
    private ServerConnection connection;
    /// <summary>
    /// Time until reconnection
    /// </summary>
    private int seconds;
    /// <summary>
    /// Previous session used name, version and token
    /// </summary>
    private String clientName;
    private String clientVersion;
    private String sessionToken;


    /// <summary>
    /// Initializes a new instance of the ReconnectTask class.
    /// </summary>
    /// <param name="parent">Parent connection for this thread</param>
    /// <param name="reconnectTime">Number of seconds to wait for reconnect</param>
    ReconnectTask(ServerConnection parent, int reconnectTime)
    {
        connection = parent;
        seconds = reconnectTime;
        // Captured at construction, so the reconnect uses the values in effect when reconnect()
        // was called.
        clientName = ClientConfig.clientName;
        clientVersion = ClientConfig.clientVersion;
        sessionToken = ServerSettings.sessionToken;
    }//end  ReconnectTask


    public final void run()
    {
        try
        {
            // Counts down from seconds to 0 inclusive. For example, 5 gives six 1-second sleeps.
            while (seconds >= 0)
            {
                MainGame.showMessage("Reconnect: " + seconds + "s");
                Thread.sleep(1000L);
                seconds--;
            }//end while
        }//end try 
        catch (Exception err)
        {
            err.printStackTrace();
        }//end catch 
        MainGame.hideMessage();
        // connect only starts the attempt thread and returns at once. It does nothing if a
        // connection is still open or connecting.
        connection.connect(connection.address);
        SessionService.getInstance().login(clientName, clientVersion, "1.4.3");
        // Blocks with no timeout until another thread calls wakeWriter. restore is sent only after
        // that.
        ServerConnection.awaitWriter();
        SessionService.getInstance().restore(sessionToken);
    }//end  run
}//end class ReconnectTask
