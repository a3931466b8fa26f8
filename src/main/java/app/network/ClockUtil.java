package app.network;

/**
 * Reads the clock.
 */
public final class ClockUtil
{
    /** The current time in milliseconds. */
    public static long getTime()
    {
        // Wall-clock time, so it jumps if the system clock is changed.
        return System.currentTimeMillis();
    }
}
