/*
 * Reads framed messages from the connection's input until connected turns false or a read fails.
 * Once a key is set, every byte is decrypted, and each message goes to the listener. A message of
 * type 0xE5 instead installs the XOR key and turns encryption on, which lets MessageSender start
 * writing. If the loop ends while the connection still counts as connected, the reader closes it
 * and reports either a disconnect or a connection failure.
 */
package app.connection;

import java.io.EOFException;
import java.io.IOException;

public final class MessageReader implements Runnable {
	private ServerConnection connection;


	MessageReader(ServerConnection connection) {
		this.connection = connection;
	}

	public final void run() {

		Message m;
		int len, totalLength, currentLength;
		byte b;
		try {
			while (connection.connected) {

				b = connection.input.readByte();
				if (ServerConnection.isEncrypted(connection))
					b = ServerConnection.decrypt(connection, b);
				// A first byte of 0xE0 marks a long frame: the next byte is the real type and the
				// length takes four bytes. Otherwise the first byte is the type and the length
				// takes two bytes, e.g. 0x01 0x2C gives 300.
				if (b == (byte) 0xE0) {
					b = connection.input.readByte();
					if (ServerConnection.isEncrypted(connection))
						b = ServerConnection.decrypt(connection, b);
					if (ServerConnection.isEncrypted(connection)) {
						// Each length byte is decrypted separately and in stream order, because
						// every decrypt call advances the shared read key index.
						len = (ServerConnection.decrypt(connection, connection.input
								.readByte()) & 0xff) << 24;
						len |= ((ServerConnection.decrypt(connection, connection.input
								.readByte()) & 0xff) << 16);
						len |= ((ServerConnection.decrypt(connection, connection.input
								.readByte()) & 0xff) << 8);
						len |= (ServerConnection.decrypt(connection, connection.input
								.readByte()) & 0xff);
					} else
						len = connection.input.readInt();
				} else if (ServerConnection.isEncrypted(connection)) {
					byte high = connection.input.readByte();
					byte low = connection.input.readByte();
					len = (ServerConnection.decrypt(connection, high) & 0xff) << 8;
					len |= (ServerConnection.decrypt(connection, low) & 0xff);
				} else
					len = connection.input.readUnsignedShort();
				if (len < 0)
					throw new IOException("Invalid message length: " + len);
				byte[] data;
				try {
					data = new byte[len];
				} catch (OutOfMemoryError oom) {
					throw new IOException("Message too large: " + len);
				}
				totalLength = 0;
				currentLength = 0;
				// A fixed 5 is counted for the header whatever its actual size.
				connection.bytesReceived += 5;
				// read may return fewer bytes than asked, so this loops. A return of -1 stops the
				// loop, and the length check below then throws EOFException.
				while (currentLength != -1 && totalLength < len) {
					currentLength = connection.input.read(data,
							totalLength, len
									- totalLength);

					if (currentLength > 0) {
						totalLength += currentLength;
						connection.bytesReceived += currentLength;
						int totalBytes = connection.bytesReceived
								+ connection.bytesSent;
						// Shows kilobytes with one digit of 102-byte tenths: 2560 bytes gives 2,
						// and 512/102 gives 5, so the text is "2.5Kb".
						connection.statusText = (totalBytes / 1024)
								+ "."
								+ ((totalBytes % 1024) / 102)
								+ "Kb";
					}
				}
				if (totalLength < len)
					throw new EOFException();

				// The body is decrypted only after it has been fully read, continuing the key
				// position from where the header bytes left it.
				if (ServerConnection.isEncrypted(connection)) {
					for (int i = 0; i < data.length; i++) {
						data[i] = ServerConnection.decrypt(
								connection, data[i]);
					}
				}

				m = new Message(b, data);
				// Handler exceptions are printed and swallowed so that one bad message does not
				// end the read loop.
				try {

					if (m.type == (byte) 0xE5)
						receiveKey(m);
					else
						connection.listener.onMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}

		// connected is still true here only when the loop ended on a read error rather than
		// through disconnect. A failure within 500 ms of the recorded connect time is reported as
		// a connection failure.
		if (connection.connected) {
			if (this.connection.socket != null)
				ServerConnection.forceClose(connection);
			if (this.connection.listener != null) {
				if (System.currentTimeMillis()
						- ServerConnection.getConnectTime(connection) > 500) {
					System.out.println("Disconnected");
					connection.listener.onDisconnected();
				} else {
					System.out.println("ConnectionFail");
					connection.listener.onConnectionFail();
				}
			}
		}
	}

	private void receiveKey(Message m) throws IOException {
		// The payload is a count byte and then that many key bytes. Each key byte is then XORed
		// with the already updated byte before it, so raw 1, 2, 4 become 1, 3, 7.
		int nbKeys = m.getReader().readByte();
		connection.key = new byte[nbKeys];
		for (int i = 0; i < nbKeys; i++)
			connection.key[i] = m.getReader().readByte();
		for (int i = 0; i < connection.key.length - 1; i++) {
			connection.key[i + 1] = (byte) ((connection.key[i + 1] ^ connection.key[i]));
		}
		ServerConnection.setEncrypted(connection, true);
	}
}
