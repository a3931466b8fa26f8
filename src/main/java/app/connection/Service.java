/*
 * Builds the session requests for the server. Each public method writes its strings in order with
 * writeUTF into one message of type LOGIN or SESSION_KEY, and hands that message to the
 * ServerConnection singleton. The receiver reads them back with readUTF in the same order.
 */
package app.connection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Requetes de session au serveur (connexion, cle de session)
 */
public final class Service {
	public static final byte LOGIN = 1;
	public static final byte SESSION_KEY = 2;

	private static final Service instance = new Service();

	public static Service getInstance() {
		return instance;
	}

	public final void login(String userId, String password, String version) {
		send(LOGIN, new String[] { userId, password, version });
	}

	public final void sendSessionKey(String sessionKey) {
		send(SESSION_KEY, new String[] { sessionKey });
	}

	// Envoi d'un message du type donne contenant les chaines
	private void send(byte type, String[] values) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// writeUTF throws when a string encodes to more than 65535 bytes; the message is still
		// sent, holding only the strings written before it.
		try {
			for (int i = 0; i < values.length; i++)
				out.writeUTF(values[i]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		ServerConnection.getInstance().send(new Message(type, bytes.toByteArray()));
	}
}
