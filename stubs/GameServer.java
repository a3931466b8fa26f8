// Stand-in for the game's server, for tries and tests only: it is not the game's server and plays none of its game.
// It answers the key request with a random XOR key, then prints and echoes back every message it gets, encrypted.
// Run: java stubs/GameServer.java PORT   (listens on 127.0.0.1:PORT, one thread per client)
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

public final class GameServer implements Runnable
{
    private static final byte KEY = -27;
    private final Socket socket;
    private byte[] key;
    private int readIndex;
    private int writeIndex;

    private GameServer(Socket socket)
    {
        this.socket = socket;
    }

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("stand-in game server listening on 127.0.0.1:" + port);
        while (true)
        {
            new Thread(new GameServer(server.accept())).start();
        }
    }

    public void run()
    {
        try (Socket client = this.socket)
        {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));
            while (true)
            {
                byte type = this.decrypt(in.readByte());
                int length = type == -31 || this.key == null ? in.readUnsignedShort()
                        : (this.decrypt(in.readByte()) & 255) << 8 | this.decrypt(in.readByte()) & 255;
                byte[] data = new byte[length];
                in.readFully(data);
                for (int i = 0; i < length; ++i)
                {
                    data[i] = this.decrypt(data[i]);
                }
                System.out.println("got message " + type + ", " + length + " bytes");
                if (this.key == null && type == KEY)
                {
                    this.sendKey(out);
                }
                else
                {
                    this.echo(out, type, data);
                }
            }
        }
        catch (IOException e)
        {
            System.out.println("client gone");
        }
    }

    /** Sends a random key in clear, then derives it as the client does: each byte XORed with the one before. */
    private void sendKey(DataOutputStream out) throws IOException
    {
        byte[] raw = new byte[8 + new Random().nextInt(100)];
        new Random().nextBytes(raw);
        out.writeByte(KEY);
        out.writeShort(raw.length + 1);
        out.writeByte(raw.length);
        out.write(raw);
        out.flush();
        for (int i = 0; i < raw.length - 1; ++i)
        {
            raw[i + 1] ^= raw[i];
        }
        this.key = raw;
    }

    /** Sends the message back, encrypted, with the two-byte length that the client reads. */
    private void echo(DataOutputStream out, byte type, byte[] data) throws IOException
    {
        out.writeByte(this.encrypt(type));
        out.writeByte(this.encrypt((byte) (data.length >> 8)));
        out.writeByte(this.encrypt((byte) data.length));
        for (int i = 0; i < data.length; ++i)
        {
            out.writeByte(this.encrypt(data[i]));
        }
        out.flush();
    }

    private byte decrypt(byte value)
    {
        if (this.key == null)
        {
            return value;
        }
        byte result = (byte) (value ^ this.key[this.readIndex]);
        this.readIndex = (this.readIndex + 1) % this.key.length;
        return result;
    }

    private byte encrypt(byte value)
    {
        byte result = (byte) (value ^ this.key[this.writeIndex]);
        this.writeIndex = (this.writeIndex + 1) % this.key.length;
        return result;
    }
}
