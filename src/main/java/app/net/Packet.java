package app.net;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/// <summary>
/// A packet exchanged with the game server: a command and its content.
/// </summary>
public final class Packet
{
    public byte command;
    private byte[] data;
    private DataInputStream stream;


    public Packet(byte command)
    {
        this.command = command;
    }//end  Packet


    public Packet(byte command, byte[] content)
    {
        this.command = command;
        // The array is kept, not copied; later changes to it show in the packet.
        data = content;
    }//end  Packet


    /// <summary>
    /// The packet's content, null for a packet without content.
    /// </summary>
    public final byte[] getData()
    {
        return data;
    }//end  getData


    /// <summary>
    /// A stream over the content: the same one on every call.
    /// </summary>
    public final DataInputStream reader()
    {
        if (stream == null)
        {
            // Made on first call and shared, so successive reads continue in order; a packet
            // without data throws NullPointerException here.
            stream = new DataInputStream(new ByteArrayInputStream(data));
        }//end if
        return stream;
    }//end  reader
}//end class Packet
