package app.connection;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Message echange avec le serveur : un type et ses donnees
 */
public final class Message {
	public byte type;
	private byte[] data;
	private DataInputStream reader;

	public Message(byte type) {
		this.type = type;
	}

	public Message(byte type, byte[] data) {
		this.type = type;
		this.data = data;
	}

	// null pour un message vide
	public final byte[] getData() {
		return data;
	}

	// Toujours le meme flux sur les donnees
	public final DataInputStream getReader() {
		// Made on first call and kept, so each read continues where the previous one stopped.
		if (reader == null)
			reader = new DataInputStream(new ByteArrayInputStream(data));
		return reader;
	}
}
