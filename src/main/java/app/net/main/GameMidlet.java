package app.net.main;

/// <summary>
/// The game's MIDlet, as far as the connection uses it.
/// </summary>
public final class GameMidlet
{
    /**
     * Stays 0 until the game assigns it.
     */
    public static int port;
}//end class GameMidlet
