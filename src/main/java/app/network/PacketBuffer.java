package app.network;

import java.util.Vector;

/**
 * The queue of packets waiting to be sent.
 */
public final class PacketBuffer extends Vector
{
}
