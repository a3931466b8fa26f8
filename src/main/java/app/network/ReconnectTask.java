package app.network;

import app.network.main.GameMain;

/**
 * Reconnects and re-logs in after the connection was lost.
 * Shows a countdown of `retryTime` seconds to the user first, then
 * reconnects and resumes the session with the stored token.
 */
public final class ReconnectTask implements Runnable
{
    private int retries;
    private NetConnection connection;
    private String loginName;
    private String loginPassword;
    private String sessionToken;

    ReconnectTask(NetConnection conn, int retryTime)
    {
        this.connection = conn;
        this.retries = retryTime;
        // Captured when the reconnect starts, so later changes to these fields do not affect this
        // attempt.
        this.loginName = LoginConfig.loginName;
        this.loginPassword = LoginConfig.loginPassword;
        this.sessionToken = ServerConfig.sessionToken;
    }

    public final void run()
    {
        try
        {
            // Uses >= 0, so a retry time of 5 shows 5 down to 0 and waits about 6 s.
            while (this.retries >= 0)
            {
                GameMain.showStatus("Reconnect: " + this.retries + "s");
                Thread.sleep(1000L);
                --this.retries;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The connect() below returns at once and is ignored if a connection is still open or
        // connecting.
        GameMain.resetForReconnect();
        // Open a new connection
        this.connection.connect(this.connection.host);
        // Re-login with original credentials
        GameSession.getInstance().login(this.loginName, this.loginPassword, "1.4.3");
        // Wait for async ACK result before sending resume token
        NetConnection.awaitAck();
        // Resume the session using the stored reconnect token
        GameSession.getInstance().resume(this.sessionToken);
    }
}
