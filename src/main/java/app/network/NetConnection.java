package app.network;

import app.network.main.GameMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.SocketConnection;

/**
 * TCP connection to the game server. Handles connecting, reading and
 * writing packets, and reconnection.
 *
 * Outgoing packets are queued and written by a sender thread so the caller never blocks.
 */
public final class NetConnection implements Connectable
{
    /**
     * Created by cinitclone() and set to null by clears().
     */
    public static NetConnection instance;

    static
    {
        Static.regClass(18);
        cinitclone();
    }

    public static void cinitclone()
    {
        instance = new NetConnection();
        sleepLock = new Object();
        ackLock = new Object();
    }

    public static NetConnection getInstance()
    {
        return instance;
    }

    // --- Streams and state ---
    public SocketConnection socket;
    public DataInputStream input;
    public DataOutputStream output;
    public boolean connected;
    public boolean connecting;
    public boolean aborted;

    public boolean reconnecting = false;
    public String host;

    private PacketSender sendQueue = new PacketSender(this);
    public Thread readerThread;
    private Thread connectThread;

    /** Bytes sent/received (for status display) */
    public int bytesSent;
    public int bytesReceived;

    /** Time the connection was opened; used to tell a dropped connection from a failed one */
    private long lastActivity;

    /** Encryption state */
    private boolean encrypted;
    public byte[] encryptionKey = null;
    private byte encryptReadIdx;
    private byte encryptWriteIdx;

    public NetEventListener listener;
    public String statusText = "";

    /**
     * Connect to the given server address.
     * Starts the connection in a background thread so the caller stays responsive.
     * onConnected() is called when ready; onConnectFailed() if it fails or times out.
     */
    public final void connect(String host)
    {
        System.out.println("connect to " + host + " : " + GameMidlet.serverAddress);
        // A connect while another is open or in progress is ignored.
        if (connected || connecting)
        {
            return;
        }
        // A new connection starts in clear. The key and its indexes were already reset by
        // closeStreams().
        encrypted = false;
        socket = null;
        this.host = host;
        this.connectThread = new Thread(new ConnectTask(this, host));
        this.connectThread.start();
    }

    /** Queue a packet to send (thread-safe, async). */
    public final void send(Packet packet)
    {
        this.sendQueue.enqueue(packet);
    }

    /**
     * Send a packet immediately (blocks until flushed).
     */
    private synchronized void writePacket(Packet packet)
    {
        // When encrypted, this array is overwritten in place with the encrypted bytes.
        byte[] data = packet.getData();
        try
        {
            if (this.encrypted)
            {
                // Every encrypted byte, header included, advances one shared write index, so bytes
                // must go out in exactly this order.
                this.output.writeByte(encryptByte(packet.id));
            }
            else
            {
                this.output.writeByte(packet.id);
            }
            if (data != null)
            {
                int size = data.length;
                // For packet -31 the length goes out in clear even when encrypted, and it uses no
                // key bytes.
                if (packet.id != -31 && this.encrypted)
                {
                    this.output.writeByte(encryptByte((byte) (size >> 8)));
                    this.output.writeByte(encryptByte((byte) size));
                }
                else
                {
                    this.output.writeShort(size);
                }
                if (this.encrypted)
                {
                    for (int i = 0; i < data.length; ++i)
                    {
                        data[i] = encryptByte(data[i]);
                    }
                }
                this.output.write(data);
                // The header is counted as 5 bytes for the status display.
                this.bytesSent += 5 + data.length;
            }
            else
            {
                // An empty body is sent as a clear zero length, which uses no key bytes.
                this.output.writeShort(0);
                this.bytesSent += 5;
            }
            this.output.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** XOR-encrypt a byte using the session encryption key. */
    private byte encryptByte(byte value)
    {
        // The index wraps to 0 at the key length. With a 5-byte key it runs 0,1,2,3,4,0.
        byte result = (byte) ((this.encryptionKey[this.encryptWriteIdx++] & 255) ^ (value & 255));
        if (this.encryptWriteIdx >= this.encryptionKey.length)
        {
            this.encryptWriteIdx = (byte) (this.encryptWriteIdx % this.encryptionKey.length);
        }
        return result;
    }

    /** Close the socket and streams without setting aborted=true. */
    public final void disconnect()
    {
        this.closeStreams();
    }

    /** Close socket and streams cleanly. */
    private void closeStreams()
    {
        // The next session must start both key streams at position 0. The encrypted flag itself is
        // reset in connect().
        this.encryptionKey = null;
        this.encryptReadIdx = 0;
        this.encryptWriteIdx = 0;
        try
        {
            // Cleared first, because the reader and sender loops poll this flag and stop on it.
            this.connected = false;
            this.connecting = false;
            if (this.socket != null)
            {
                this.socket.close();
                this.socket = null;
            }
            if (this.output != null)
            {
                this.output.close();
                this.output = null;
            }
            if (this.input != null)
            {
                this.input.close();
                this.input = null;
            }
            this.readerThread = null;
            System.gc();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Start an automatic reconnect.
     * Counts down `retrySeconds` seconds, then reconnects, logs in again
     * and resumes the session.
     */
    public final void reconnect(int retrySeconds)
    {
        // Set before closing so the watchdog's timeout path can start another round via
        // reconnect(5).
        this.reconnecting = true;
        this.closeStreams();
        (new Thread(new ReconnectTask(this, retrySeconds))).start();
    }

    /** Wake up any sleepers so the connection watchdog exits immediately. */
    public static void wakeSleepers()
    {
        synchronized (sleepLock)
        {
            // Wakes every waiting watchdog. Each then measures less than 20 s elapsed and exits.
            sleepLock.notifyAll();
        }
    }

    /** Wake up any thread blocked in awaitAck(). */
    public static void wakeAckWaiters()
    {
        synchronized (ackLock)
        {
            ackLock.notifyAll();
        }
    }

    /** Block until wakeAckWaiters() is called. */
    static void awaitAck()
    {
        synchronized (ackLock)
        {
            try
            {
                // Has no timeout. Only a wakeAckWaiters() call made after this wait begins
                // releases it.
                ackLock.wait();
            }
            catch (Exception e)
            {
            }
        }
    }

    /** Wait up to 20 seconds (the argument is ignored), or until woken by wakeSleepers(). */
    static void sleepUnlessWoken(long ms)
    {
        synchronized (sleepLock)
        {
            try
            {
                sleepLock.wait(20000L);
            }
            catch (Exception e)
            {
            }
        }
    }

    static PacketSender getSendQueue(NetConnection conn)
    {
        return conn.sendQueue;
    }

    static void setLastActivity(NetConnection conn, long tick)
    {
        conn.lastActivity = tick;
    }

    static void sendPacket(NetConnection conn, Packet packet)
    {
        conn.writePacket(packet);
    }

    static boolean isEncrypted(NetConnection conn)
    {
        return conn.encrypted;
    }

    static byte decryptByte(NetConnection conn, byte value)
    {
        // Uses its own read index, so incoming and outgoing bytes each walk the key from position
        // 0 independently.
        byte result = (byte) ((conn.encryptionKey[conn.encryptReadIdx++] & 255) ^ (value & 255));
        if (conn.encryptReadIdx >= conn.encryptionKey.length)
        {
            conn.encryptReadIdx = (byte) (conn.encryptReadIdx % conn.encryptionKey.length);
        }
        return result;
    }

    static void closeConnection(NetConnection conn)
    {
        conn.closeStreams();
    }

    static long getLastActivity(NetConnection conn)
    {
        return conn.lastActivity;
    }

    static void setEncrypted(NetConnection conn, boolean v)
    {
        conn.encrypted = true;
    }

    /**
     * Until cinitclone() runs again, the static wait and wake methods throw NullPointerException
     * on the null locks.
     */
    public static void clears()
    {
        instance = null;
        sleepLock = null;
        ackLock = null;
    }

    private static Object sleepLock;
    private static Object ackLock;
}
