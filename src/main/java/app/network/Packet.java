package app.network;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A packet exchanged with the game server: an id and its data.
 */
public final class Packet
{
    public byte id;
    private byte[] data;
    private DataInputStream dataStream;

    public Packet(byte id)
    {
        this.id = id;
    }

    public Packet(byte id, byte[] data)
    {
        this.id = id;
        // Kept, not copied: later changes to the array show in the packet.
        this.data = data;
    }

    /** The packet's data, null for a packet without data. */
    public final byte[] getData()
    {
        return this.data;
    }

    /** A stream over the packet's data: the same one on every call. */
    public final DataInputStream getDataStream()
    {
        if (this.dataStream == null)
        {
            // Made once and shared, so reads continue in order; null data throws
            // NullPointerException here.
            this.dataStream = new DataInputStream(new ByteArrayInputStream(this.data));
        }
        return this.dataStream;
    }
}
