/*
 * Waits up to 20 seconds on a connect attempt. If it is still connecting by then, the watchdog
 * closes the socket, marks the attempt cancelled and reports failure; otherwise it may schedule a
 * reconnect.
 */
package app.connection;

import app.connection.main.GameCanvas;

public final class TimeoutWatchdog implements Runnable {
	private ConnectTask connectTask;

	TimeoutWatchdog(ConnectTask connectTask) {
		this.connectTask = connectTask;
	}
	public final void run() {
		long startTime = System.currentTimeMillis();
		ServerConnection.pause(20000);
		if (System.currentTimeMillis() - startTime >= 20000) {
			if (connectTask.owner.connecting) {
				try {
					// socket is still null while Connector.open blocks, and the exception that
					// follows is swallowed.
					connectTask.owner.socket.close();
				} catch (Exception e) {
				}
				connectTask.owner.cancelled = true;
				connectTask.owner.connecting = false;
				connectTask.owner.connected = false;
				connectTask.owner.listener.onConnectionFail();
			} else if (connectTask.owner.reconnectPending && GameCanvas.currentScreen != LoginScreen.getInstance())
				connectTask.owner.reconnect(5);
		}
	}
}
