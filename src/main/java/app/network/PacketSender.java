package app.network;

/**
 * Background thread that drains a queue of packets and sends them one-by-one.
 * This prevents the caller from blocking while writing to the network.
 */
public final class PacketSender implements Runnable
{
    private PacketBuffer queue;
    private NetConnection connection;

    public PacketSender(NetConnection conn)
    {
        this.connection = conn;
        this.queue = new PacketBuffer();
    }

    /** Add a packet to the send queue (non-blocking). */
    public final void enqueue(Packet packet)
    {
        this.queue.addElement(packet);
    }

    /**
     * Loop: send queued packets, then sleep briefly.
     * Waits until encryption is established before sending anything,
     * since the reader thread sets `encrypted` asynchronously after connect.
     */
    public final void run()
    {
        // The loop ends once closeStreams() clears connected. Packets still queued are not sent.
        while (this.connection.connected)
        {
            // Wait for key exchange to complete before sending anything
            if (NetConnection.isEncrypted(this.connection))
            {
                while (this.queue.size() > 0)
                {
                    // Oldest first, since both sides must consume key positions in the same order.
                    Packet next = (Packet) this.queue.elementAt(0);
                    this.queue.removeElementAt(0);
                    NetConnection.sendPacket(this.connection, next);
                }
            }
            try
            {
                // Polls every 10 ms instead of waiting for a signal.
                Thread.sleep(10L);
            }
            catch (InterruptedException e)
            {
            }
        }
    }
}
