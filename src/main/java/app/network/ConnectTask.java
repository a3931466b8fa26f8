package app.network;

import javax.microedition.io.SocketConnection;

import lib.Connector;

/**
 * Connects to the game server in a background thread.
 * Starts a watchdog that calls onConnectFailed() after 20 seconds
 * if the connection is still being established.
 */
public final class ConnectTask implements Runnable
{
    private final String host;
    final NetConnection owner;

    ConnectTask(NetConnection owner, String host)
    {
        this.owner = owner;
        this.host = host;
    }

    public final void run()
    {
        // Cleared before the watchdog starts, so an aborted flag left by an earlier timed-out
        // attempt cannot cancel this one.
        this.owner.aborted = false;
        // Watchdog will declare failure if still connecting after 20s
        (new Thread(new ConnectWatchdog(this))).start();
        this.owner.connecting = true;
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        this.owner.connected = true;
        try
        {
            // Blocks until the socket opens or fails. Meanwhile the watchdog may close the socket
            // and set aborted.
            this.owner.socket = (SocketConnection) Connector.open(this.host);
            if (this.owner.aborted)
            {
                // The watchdog has already reported the failure: drop the late socket
                this.owner.disconnect();
                return;
            }
            this.owner.output = this.owner.socket.openDataOutputStream();
            this.owner.input = this.owner.socket.openDataInputStream();
            (new Thread(NetConnection.getSendQueue(this.owner))).start();
            this.owner.readerThread = new Thread(new PacketReader(this.owner));
            this.owner.readerThread.start();
            NetConnection.setLastActivity(this.owner, System.currentTimeMillis());
            // Written directly rather than queued, because the sender holds every queued packet
            // until the -27 reply turns encryption on.
            NetConnection.sendPacket(this.owner, new Packet((byte) -27));
            this.owner.connecting = false;
            this.owner.listener.onConnected();
        }
        catch (Exception e)
        {
            try
            {
                // The watchdog closes the socket before it sets aborted, so an exception it causes
                // can arrive first. Waiting lets aborted settle and prevents a second
                // onConnectFailed().
                Thread.sleep(500L);
            }
            catch (InterruptedException e1)
            {
            }
            if (!this.owner.aborted)
            {
                // With no listener the failure is not reported and the state is left as is.
                if (this.owner.listener != null)
                {
                    this.owner.disconnect();
                    this.owner.listener.onConnectFailed();
                }
            }
        }
    }
}
