package app.net;

/// <summary>
/// Name and version of the client, filled by the game.
/// </summary>
public final class ClientConfig
{
    /**
     * Sent as the first two strings of a reconnect's login.
     */
    public static String clientName;
    public static String clientVersion;
}//end class ClientConfig
