package app.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/// <summary>
/// Sends the session's requests (login, restore) to the game server.
/// </summary>
public final class SessionService
{
    /**
     * LOGIN also tags the server's login answer; after a reconnect, RESTORE follows the login.
     */
    public static final byte LOGIN = 1;
    public static final byte RESTORE = 2;
    private static final SessionService instance = new SessionService();


    public static SessionService getInstance()
    {
        return instance;
    }//end  getInstance


    public final void login(String name, String password, String version)
    {
        // The order matters: a reader takes the three strings back in this same order.
        send(LOGIN, new String[] { name, password, version });
    }//end  login


    /// <summary>
    /// Restores the session of the given token.
    /// </summary>
    public final void restore(String token)
    {
        send(RESTORE, new String[] { token });
    }//end  restore


    /// <summary>
    /// Queues a packet of the given command holding the given strings.
    /// </summary>
    private void send(byte command, String[] values)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // Each string is a 2-byte length then modified UTF-8, read back in order with readUTF.
            for (int i = 0; i < values.length; i++)
            {
                out.writeUTF(values[i]);
            }//end for
        }//end try
        catch (IOException err)
        {
            // A string over 65535 encoded bytes throws UTFDataFormatException; the packet is still
            // queued with the strings written before it.
            err.printStackTrace();
        }//end catch
        ServerConnection.getInstance().send(new Packet(command, bytes.toByteArray()));
    }//end  send
}//end class SessionService
