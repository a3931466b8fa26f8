package app.net;

/// <summary>
/// Reads the clock.
/// </summary>
public final class GameTimer
{
    /// <summary>
    /// The current time in milliseconds.
    /// </summary>
    public static long getTicks()
    {
        // Wall-clock time, so it can jump when the system clock is changed.
        return System.currentTimeMillis();
    }//end  getTicks
}//end class GameTimer
