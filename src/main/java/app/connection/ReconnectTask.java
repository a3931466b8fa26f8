/*
 * After a countdown shown on screen, reconnects and replays the login and session key that were
 * captured when the task was created.
 */
package app.connection;

import app.connection.main.GameCanvas;

public final class ReconnectTask implements Runnable
{
    private ServerConnection connection;
    private String loginId;
    private String loginPassword;
    private String sessionKey;
    private int delay;
    
    
    ReconnectTask(ServerConnection connection, int delay)
    {
        this.connection = connection;
        this.delay = delay;
        loginId = LoginInfo.userId;
        loginPassword = LoginInfo.password;
        sessionKey = SessionInfo.sessionKey;
    }
    
    public final void run()
    {                    
        try
        {         
			// Counts from delay down to 0 inclusive, so a delay of 5 shows six messages over about
			// six seconds.
			while (delay >=0) {
				GameCanvas.showMessage("Reconnect: "+delay+"s");
				Thread.sleep(1000);
				delay--;				
			}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        GameCanvas.hideMessage();
        // connect only starts a ConnectTask thread and returns, so login is called without waiting
        // for the socket. The session key is sent only after wakeWaiters releases waitForResponse.
        connection.connect(connection.address);
        Service.getInstance().login(loginId, loginPassword, "1.4.3");
        ServerConnection.waitForResponse();
        Service.getInstance().sendSessionKey(sessionKey);
               
    }
}
