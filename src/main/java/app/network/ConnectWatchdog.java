package app.network;

import app.network.main.GameMain;

/**
 * Waits for 20 seconds and calls onConnectFailed() if still connecting.
 * Started by ConnectTask at the beginning of a connect attempt.
 *
 * If sleepers are woken early via NetConnection.wakeSleepers(), this exits
 * without doing anything.
 */
public final class ConnectWatchdog implements Runnable
{
    private ConnectTask task;

    ConnectWatchdog(ConnectTask task)
    {
        this.task = task;
    }

    public final void run()
    {
        long startTime = System.currentTimeMillis();
        NetConnection.sleepUnlessWoken(20000L);

        // A wait ended early by wakeSleepers() or an interrupt is shorter than 20 s, so nothing is
        // done.
        if (System.currentTimeMillis() - startTime >= 20000L)
        {
            if (this.task.owner.connecting)
            {
                // Initial connection timed out
                try
                {
                    // The socket may still be null while Connector.open blocks; any exception here
                    // is ignored.
                    this.task.owner.socket.close();
                }
                catch (Exception e)
                {
                }
                // Tells ConnectTask the failure has already been reported, so it drops a late
                // socket and stays silent.
                this.task.owner.aborted = true;
                this.task.owner.connecting = false;
                this.task.owner.connected = false;
                this.task.owner.listener.onConnectFailed();
            }
            else if (this.task.owner.reconnecting
                    && GameMain.lastTick != ClockUtil.getTime())
            {
                // Still reconnecting — try again
                this.task.owner.reconnect(5);
            }
        }
    }
}
