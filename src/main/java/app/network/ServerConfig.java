package app.network;

/**
 * The server's session data, filled by the game.
 */
public final class ServerConfig
{
    /** Token that resumes the session after a reconnect. */
    public static String sessionToken;
}
