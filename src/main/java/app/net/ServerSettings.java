package app.net;

/// <summary>
/// The server's session data, filled by the game.
/// </summary>
public final class ServerSettings
{
    /// <summary>
    /// Token that restores the session after a reconnect
    /// </summary>
    public static String sessionToken;
}//end class ServerSettings
