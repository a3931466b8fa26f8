/*
 * Polls a queue of outgoing messages every 10 ms while the connection is up and writes them in
 * arrival order, but only once encryption is on. Messages queued earlier wait.
 */
package app.connection;

public final class MessageSender implements Runnable {
	private ServerConnection connection;
	private ObjectVector queue;

	public MessageSender(ServerConnection connection) {
		this.connection = connection;
		queue = new ObjectVector();
	}

	public final void enqueue(Message m) {
		queue.addElement(m);
	}

	public final void run() {
		while (connection.connected) {
			if (ServerConnection.isEncrypted(connection)) {
				while ((queue.size() > 0)) {
					Message message = (Message) queue
							.elementAt(0);
					queue.removeElementAt(0);
					ServerConnection.writeTo(connection, message);
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
			}
		}
	}
}
