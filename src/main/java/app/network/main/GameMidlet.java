package app.network.main;

/**
 * The game's MIDlet, as far as the connection uses it.
 */
public final class GameMidlet
{
    /** Address of the game server, e.g. socket://host:port. */
    public static String serverAddress;
}
