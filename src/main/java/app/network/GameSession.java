package app.network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sends the session's requests (login, resume) to the game server.
 */
public final class GameSession
{
    /** Id of the login packet. */
    public static final byte LOGIN = 1;
    /** Id of the resume packet. */
    public static final byte RESUME = 2;

    private static final GameSession instance = new GameSession();

    public static GameSession getInstance()
    {
        return instance;
    }

    /** Logs in with the given name, password and client version. */
    public final void login(String name, String password, String version)
    {
        // The order matters: a reader takes name, password and version back in turn.
        this.send(LOGIN, new String[] { name, password, version });
    }

    /** Resumes the session of the given token. */
    public final void resume(String token)
    {
        this.send(RESUME, new String[] { token });
    }

    /** Queues a packet of the given id holding the given strings. */
    private void send(byte id, String[] values)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // Each string is a 2-byte length then modified UTF-8; readUTF reads them back in
            // order.
            for (int i = 0; i < values.length; ++i)
            {
                out.writeUTF(values[i]);
            }
        }
        catch (IOException e)
        {
            // A string over 65535 encoded bytes throws here; the packet still goes out with the
            // strings written before it.
            e.printStackTrace();
        }
        NetConnection.getInstance().send(new Packet(id, bytes.toByteArray()));
    }
}
