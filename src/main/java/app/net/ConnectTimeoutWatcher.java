package app.net;

import app.net.main.MainGame;

/// <summary>
/// Watcher for detecting timeouts while connecting to the server.
/// </summary>
public final class ConnectTimeoutWatcher implements Runnable
{
    private ConnectTask task;


    /// <summary>
    /// Initializes a new instance of the ConnectTimeoutWatcher class.
    /// </summary>
    /// <param name="connectTask">Task of the current connection attempt</param>
    ConnectTimeoutWatcher(ConnectTask connectTask)
    {
        task = connectTask;
    }//end  ConnectTimeoutWatcher


    public final void run()
    {
        // pause can return early when wakeReader is called. The elapsed-time check below makes an
        // early wake do nothing.
        long previousTime = System.currentTimeMillis();
        ServerConnection.pause(20000L);
        long currentTime = System.currentTimeMillis();
        if (currentTime - previousTime >= 20000L)
        {
            // Still connecting after 20 s: close the blocked socket and report failure once.
            // cancelled tells ConnectTask not to report it again.
            if (task.connection.connecting)
            {
                try
                {
                    task.connection.socket.close();
                }//end try 
                catch (Exception ex)
                {
                }//end catch 
                task.connection.cancelled = true;
                task.connection.connecting = false;
                task.connection.open = false;
                task.connection.listener.onConnectionFail();
            }//end if 
            else if (task.connection.reconnectPending && MainGame.currentState != GameTimer.getTicks())
            {
                // Reached only when the attempt is no longer connecting and a reconnect was
                // requested.
                task.connection.reconnect(5);
            }//end if 
        }//end if 
    }//end  run


}//end class ConnectTimeoutWatcher
