package app.net;

/// <summary>
/// Callback for the events of a connection, handed in by the game.
/// </summary>
public interface ConnectionCallback
{
    /// <summary>
    /// The connection is open and the key has been asked for.
    /// </summary>
    void onConnectOK();

    /// <summary>
    /// The connection could not be opened, or timed out.
    /// </summary>
    void onConnectionFail();

    /// <summary>
    /// An open connection was lost.
    /// </summary>
    void onDisconnected();

    /// <summary>
    /// A packet arrived from the server.
    /// </summary>
    /// <param name="packet">The packet received</param>
    void onMessage(Packet packet);
}//end interface ConnectionCallback
