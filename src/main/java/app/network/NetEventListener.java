package app.network;

/**
 * Receives the events of a NetConnection. Handed in by the game.
 */
public interface NetEventListener
{
    /** The connection is open and the key has been asked for. */
    void onConnected();

    /** The connection could not be opened, or timed out. */
    void onConnectFailed();

    /** An open connection was lost. */
    void onDisconnected();

    /** A packet arrived from the server. */
    void onPacket(Packet packet);
}
