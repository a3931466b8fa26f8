package app.net;

import app.net.main.GameMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.SocketConnection;

/**
 * Client-to-server connection manager.
 * Handles connecting, reading, writing, reconnecting, and encryption.
 */
public final class ServerConnection implements Channel
{
    static
    {
        Static.regClass(18);
    }
    public static ServerConnection instance;
    public String address;
    public SocketConnection socket;
    public DataOutputStream outputStream;
    public DataInputStream inputStream;
    /// <summary>
    /// callback after connect success or failed
    /// </summary>
    public ConnectionCallback listener;
    // reset after closed
    public boolean open;
    public boolean connecting;
    /**
     * Set by reconnect(). The timeout watcher checks it to start another reconnect.
     */
    public boolean reconnectPending = false;
    private MessageSender sender;
    public Thread readerThread;
    private Thread connectThread;
    public boolean cancelled;
    public int bytesSent;
    public int bytesReceived;
    private boolean encrypted;
    public byte[] key;
    /**
     * Separate read and write positions cycle through the same key independently, one per
     * direction.
     */
    private byte readKeyIndex;
    private byte writeKeyIndex;
    /**
     * Used by MessageReader to tell a quick failure (under 500 ms) from a disconnect.
     */
    private long lastConnectTime;
    public String statusText;
    private static Object sleepLock;
    private static Object signalLock;


    public ServerConnection()
    {
        key = null;
        sender = new MessageSender(this);
        statusText = "";
    }//end  ServerConnection

    public static ServerConnection getInstance()
    {
        return instance;
    }

    /// <summary>
    /// Starts an asynchronous connection to the specified address.
    /// </summary>
    /// <param name="address">Server address</param>
    public final void connect(String address)
    {
        System.out.println("connect to " + address + " : " + GameMidlet.port);
        // Ignored while a connection is open or an attempt is running, so repeated calls never
        // start parallel attempts.
        if (!open && !connecting)
        {
            // Encryption is reset so the new session starts plain until its key packet arrives.
            encrypted = false;
            socket = null;
            this.address = address;
            connectThread = new Thread(new ConnectTask(this, address));
            connectThread.start();
        }//end if 
    }//end  connect


    public final void send(Packet packet)
    {
        sender.enqueue(packet);
    }//end  send


    /// <summary>
    /// Writes a message by sending the command byte, the content length and then the content.
    /// </summary>
    /// <param name="packet">Message to send to the server</param>
    private synchronized void writePacket(Packet packet)
    {
        byte[] content = packet.getData();
        try
        {
            if (encrypted)
            {
                outputStream.writeByte(xorKey(packet.command));
            }//end if 
            else
            {
                outputStream.writeByte(packet.command);
            }//end if 
            if (content != null)
            {
                int length = content.length;
                // Command -31 always sends its length unencrypted. Its command byte and content
                // are still encrypted when encryption is on.
                if (packet.command != -31 && encrypted)
                {
                    outputStream.writeByte(xorKey((byte) (length >> 8)));
                    outputStream.writeByte(xorKey((byte) length));
                }//end if 
                else
                {
                    outputStream.writeShort(length);
                }//end else
                 // Encrypt message content
                if (encrypted)
                {
                    for (int i = 0; i < content.length; i++)
                    {
                        content[i] = xorKey(content[i]);
                    }//end for 
                }//end if 
                outputStream.write(content);
                // Adds 5 header bytes per frame, the same count the reader uses.
                bytesSent += 5 + content.length;
            }//end if 
            else
            {
                outputStream.writeShort(0);
                bytesSent += 5;
            }//end else
            outputStream.flush();
        }//end try 
        catch (Exception err)
        {
            err.printStackTrace();
        }//end catch 
    }//end  writePacket


    private byte xorKey(byte data)
    {
        // The index wraps around the key. With a key of length 3 it goes 0, 1, 2, 0.
        byte result = (byte) ((key[writeKeyIndex++] & 255) ^ (data & 255));
        if (writeKeyIndex >= key.length)
        {
            writeKeyIndex = (byte) (writeKeyIndex % key.length);
        }//end if 
        return result;
    }//end  xorKey


    /// <summary>
    /// Closes the connection and resets the encryption state.
    /// </summary>
    public final void disconnect()
    {
        closeAll();
    }//end  disconnect


    private void closeAll()
    {
        // The key and both indices are reset so the next session starts at index 0 with its own
        // key.
        key = null;
        readKeyIndex = 0;
        writeKeyIndex = 0;
        try
        {
            // open is cleared before the socket closes, so the reader and sender loops end and the
            // reader does not report this close.
            open = false;
            connecting = false;
            if (socket != null)
            {
                socket.close();
                socket = null;
            }//end if 
            if (outputStream != null)
            {
                outputStream.close();
                outputStream = null;
            }//end if 
            if (inputStream != null)
            {
                inputStream.close();
                inputStream = null;
            }//end if 
            readerThread = null;
            System.gc();
        }//end try 
        catch (Exception err)
        {
            err.printStackTrace();
        }//end catch 
    }//end  closeAll


    /// <summary>
    /// Closes the connection and reconnects to the previous address after specified seconds
    /// </summary>
    /// <param name="seconds">Number of seconds to wait for reconnecting</param>
    public final void reconnect(int seconds)
    {
        reconnectPending = true;
        // Must run before ReconnectTask calls connect, which needs open and connecting to be
        // false.
        closeAll();
        new Thread(new ReconnectTask(this, seconds)).start();
    }//end  reconnect


    public static void wakeReader()
    {
        synchronized (sleepLock)
        {
            sleepLock.notifyAll();
        }//end synchronized 
    }//end  wakeReader


    public static void wakeWriter()
    {
        synchronized (signalLock)
        {
            signalLock.notifyAll();
        }//end synchronized 
    }//end  wakeWriter


    static void awaitWriter()
    {
        synchronized (signalLock)
        {
            try
            {
                // A wakeWriter call made before this wait begins is not remembered. Only a later
                // notify ends the wait.
                signalLock.wait();
            }//end try 
            catch (Exception ex)
            {
            }//end catch 
        }//end synchronized 
    }//end  awaitWriter


    // Always waits at most 20 seconds, whatever value is passed
    static void pause(long milliseconds)
    {
        synchronized (sleepLock)
        {
            try
            {
                // wakeReader can end the wait early, so callers check the elapsed time themselves.
                sleepLock.wait(20000L);
            }//end try 
            catch (Exception ex)
            {
            }//end catch 
        }//end synchronized 
    }//end  pause


    static MessageSender getSender(ServerConnection connection)
    {
        return connection.sender;
    }//end  getSender


    static void setLastConnectTime(ServerConnection connection, long time)
    {
        connection.lastConnectTime = time;
    }//end  setLastConnectTime


    static void writeTo(ServerConnection connection, Packet packet)
    {
        connection.writePacket(packet);
    }//end  writeTo


    static boolean isEncrypted(ServerConnection connection)
    {
        return connection.encrypted;
    }//end  isEncrypted


    /// <summary>
    /// Applies decrypt operation to incoming byte.
    /// </summary>
    /// <param name="input">Encrypted byte to be decrypted</param>
    /// <returns>Decrypted byte</returns>
    static byte decryptByte(ServerConnection connection, byte input)
    {
        // Same wrap rule as xorKey, but using the read index.
        byte result = (byte) ((connection.key[connection.readKeyIndex++] & 255) ^ (input & 255));
        if (connection.readKeyIndex >= connection.key.length)
        {
            connection.readKeyIndex = (byte) (connection.readKeyIndex % connection.key.length);
        }//end if 
        return result;
    }//end  decryptByte


    /// <summary>
    /// Closes the connection and resets the encryption state.
    /// </summary>
    static void closeConnection(ServerConnection connection)
    {
        connection.closeAll();
    }//end  closeConnection


    static long getLastConnectTime(ServerConnection connection)
    {
        return connection.lastConnectTime;
    }//end  getLastConnectTime


    static void setEncrypted(ServerConnection connection, boolean encrypted)
    {
        connection.encrypted = true;
    }//end  setEncrypted


    static
    {
        cinitclone();
    }
    public static void cinitclone(){
            // Created at class load. After clears(), the wake, pause and await methods throw
            // NullPointerException on the null locks until cinitclone runs again.
            instance =new ServerConnection();
            sleepLock =new Object();
            signalLock =new Object();
    }
    public static void clears(){
        instance=null;
        sleepLock =null;
        signalLock =null;
    }
}//end class ServerConnection
