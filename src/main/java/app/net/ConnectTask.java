package app.net;

import javax.microedition.io.SocketConnection;

import lib.Connector;

/// <summary>
/// Runnable for connecting to server.
/// </summary>
public final class ConnectTask implements Runnable
{
    final ServerConnection connection;
    private final String address;


    /// <summary>
    /// Initializes a new instance of the ConnectTask class.
    /// </summary>
    /// <param name="parent">Parent connection for this thread</param>
    /// <param name="targetAddress">The address to connect</param>
    ConnectTask(ServerConnection parent, String targetAddress)
    {
        connection = parent;
        address = targetAddress;
    }//end  ConnectTask


    public final void run()
    {
        // Cleared before the watcher starts, so a cancelled flag left by an earlier timed-out
        // attempt does not discard this socket.
        connection.cancelled = false;
// start thread for reconnect when open connection timeout
        new Thread(new ConnectTimeoutWatcher(this)).start();
        connection.connecting = true;
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        connection.open = true;
        try
        {
            // Blocks until the socket opens or fails. Meanwhile the watcher may close the socket
            // and set cancelled.
            connection.socket = (SocketConnection) Connector.open(address);
            // The timeout watcher has already reported the failure: close the late socket
            if (connection.cancelled)
            {
                connection.disconnect();
                return;
            }//end if 
            connection.outputStream = connection.socket.openDataOutputStream();
            connection.inputStream = connection.socket.openDataInputStream();
            // The sender and reader start only after both streams exist, because their loops use
            // them at once.
            new Thread(ServerConnection.getSender(connection)).start();
            connection.readerThread = new Thread(new MessageReader(connection));
            connection.readerThread.start();
            // Send packet for secret key
            ServerConnection.setLastConnectTime(connection, System.currentTimeMillis());
            // Written directly rather than queued, because the sender drains its queue only after
            // the key reply turns encryption on.
            ServerConnection.writeTo(connection, new Packet((byte) -27));
            connection.connecting = false;
            connection.listener.onConnectOK();
        }//end try 
        catch (Exception err)
        {
            try
            {
                Thread.sleep(500L);
            }//end try 
            catch (InterruptedException ex)
            {
            }//end catch 
            // When the watcher has set cancelled, it has already reported the failure, so it is
            // not reported twice.
            if (!connection.cancelled && connection.listener != null)
            {
                connection.disconnect();
                connection.listener.onConnectionFail();
            }//end if
        }//end catch 
    }//end  run
}//end class ConnectTask
