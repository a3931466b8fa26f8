package app.network.main;

/**
 * The game's screen, as far as the connection uses it.
 */
public final class GameMain
{
    /** The status message on screen, null when none is shown. */
    public static String status;
    /** Time of the game's last tick. */
    public static long lastTick;

    /** Shows the given status message. */
    public static void showStatus(String text)
    {
        status = text;
        // Also printed, so the text reaches standard output.
        System.out.println(text);
    }

    /** Clears the status message before a reconnect. */
    public static void resetForReconnect()
    {
        // Clears only the status; lastTick is left as it was.
        status = null;
    }
}
