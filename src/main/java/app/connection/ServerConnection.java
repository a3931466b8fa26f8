/*
 * Holds one server connection's socket, streams and state flags, which the connect, reader, sender
 * and watchdog threads share through public fields and static accessors. Outgoing messages pass
 * through MessageSender's queue into writeMessage, and MessageReader reads incoming ones. Once a
 * key arrives, each byte in both directions is XORed with a repeating key, with separate read and
 * write positions. The static initializer creates a static instance and two lock objects, and
 * clears drops them.
 */
package app.connection;

import app.connection.main.GameMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.SocketConnection;

public final class ServerConnection implements IConnection {
	/*
	 * Event management
	 */
	public static ServerConnection instance;
	/**
	 * connected keeps the reader and sender loops running. connecting stays true from the start of
	 * ConnectTask until setup finishes or fails.
	 */
	public boolean connected;
	public boolean connecting;
	public boolean reconnectPending = false;
	public boolean cancelled;

	public ConnectionListener listener;

	private MessageSender sender = new MessageSender(this);

	// Thread connexion
	private Thread connectThread;

	// Threads lecture
	public Thread readThread;

	// Socket & flux
	public SocketConnection socket;
	public String address;
	public DataOutputStream output;
	public DataInputStream input;
	private static Object sleepLock;
	private static Object waitLock;

	public int bytesSent;
	public int bytesReceived;
	private boolean encrypted;
	/**
	 * MessageReader sets the key when the key message arrives. readKeyIndex and writeKeyIndex each
	 * advance by one per byte and wrap at the key length.
	 */
	public byte[] key = null;
	private byte readKeyIndex;
	private byte writeKeyIndex;
	private long connectTime;
	public String statusText = "";

	public static ServerConnection getInstance() {
		return instance;
	}

	/**
	 * Connexion avec thread automatique
	 * 
	 * @param adress
	 */
	public final void connect(String adress) {

		System.out.println("connect to " + adress + " : " + GameMidlet.port);

		// A call made while a connection is opening or already live is ignored.
		if (connected || connecting)
			return;

		encrypted = false;
		socket = null;
		this.address = adress;

		connectThread = new Thread(new ConnectTask(this, adress));
		connectThread.start();

	}

	/**
	 * Envoi de message
	 * 
	 * @param message
	 */
	public final void send(Message message) {

		sender.enqueue(message);

	}

	/**
	 * Synchronized so that the sender thread and ConnectTask's direct write cannot interleave
	 * frames or the write key index. Each frame is a type byte, a two-byte length and the data,
	 * and the header is counted as 5 bytes.
	 */
	private synchronized void writeMessage(Message message) {

		byte[] data = message.getData();
		try {
			if (encrypted)
				output.writeByte(encrypt(message.type));
			else
				output.writeByte(message.type);
			if (data == null) {
				output.writeShort(0);
				bytesSent += 5;
			} else {
				int n = data.length;
				// For type -31 the length is written in clear even when encryption is on, but the
				// type byte and the data are still encrypted.
				if (message.type == -31 || !encrypted)
					output.writeShort(n);
				else {
					output.writeByte(encrypt((byte) (n >> 8)));
					output.writeByte(encrypt((byte) n));
				}
				// Encrypts in place, overwriting the array that getData returned.
				if (encrypted)
					for (int i = 0; i < data.length; i++)
						data[i] = encrypt(data[i]);
				output.write(data);
				bytesSent += 5 + data.length;
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private byte encrypt(byte b) {
		// XORs with the key byte at the write position. With a 3-byte key the index runs 0, 1, 2,
		// then wraps from 3 back to 0.
		byte result = (byte) ((b & 0xff) ^ (key[writeKeyIndex++] & 0xff));
		if (writeKeyIndex >= key.length)
			writeKeyIndex %= key.length;
		return result;
	}

	/**
	 * Deconnexion
	 */
	public final void disconnect() {
		closeAll();
	}

	private void closeAll() {
		// Resetting the key and both indexes makes the next session start unencrypted at key
		// position 0.
		key = null;
		readKeyIndex = 0;
		writeKeyIndex = 0;
		try {
			// Clearing connected ends the reader and sender loops.
			connected = false;
			connecting = false;
			if (socket != null) {
				socket.close();
				socket = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
			if (input != null) {
				input.close();
				input = null;
			}
			readThread = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reconnexion automatique apres un delai
	 * 
	 * @param delai
	 */
	public final void reconnect(int delai) {
		reconnectPending = true;
		disconnect();
		new Thread(new ReconnectTask(this, delai)).start();
	}

	/**
	 * Waking the watchdog early makes its 20-second elapsed-time check fail, so it takes no
	 * action.
	 */
	public static void wakeSleepers() {
		synchronized (sleepLock) {
			sleepLock.notifyAll();
		}
	}

	public static void wakeWaiters() {
		synchronized (waitLock) {
			waitLock.notifyAll();
		}
	}

	/**
	 * Blocks with no timeout until wakeWaiters is called. An interruption returns silently.
	 */
	static void waitForResponse() {
		synchronized (waitLock) {
			try {
				waitLock.wait();
			} catch (Exception ie) {
			}
		}
	}


	// The requested duration is ignored; the wait is always 20 seconds
	static void pause(long millis) {
		synchronized (sleepLock) {
			try {
				sleepLock.wait(20000L);
			} catch (Exception e) {

			}
		}
	}

	public ServerConnection() {
		super();
	}

	static {
		Static.regClass(18);
		// cinitclone must run before any wait or notify, because synchronizing on a null lock
		// throws NullPointerException.
		cinitclone();
	}

	static MessageSender getSender(ServerConnection connection) {
		return connection.sender;
	}

	static void setConnectTime(ServerConnection connection, long time) {
		connection.connectTime = time;
	}

	static void writeTo(ServerConnection connection, Message message) {
		connection.writeMessage(message);
	}

	static boolean isEncrypted(ServerConnection connection) {
		return connection.encrypted;
	}

	static byte decrypt(ServerConnection connection, byte data) {
		// Uses the same XOR as encrypt but on readKeyIndex, so reading and writing keep
		// independent positions in the key.
		byte result = (byte) ((data & 0xff) ^ (connection.key[connection.readKeyIndex++] & 0xff));
		if (connection.readKeyIndex >= connection.key.length)
			connection.readKeyIndex %= connection.key.length;
		return result;
	}

	static void forceClose(ServerConnection connection) {
		connection.closeAll();
	}

	static long getConnectTime(ServerConnection connection) {
		return connection.connectTime;
	}

	static void setEncrypted(ServerConnection connection, boolean encrypted) {
		connection.encrypted = true;
	}

	public static void cinitclone() {
		instance = new ServerConnection();
		sleepLock = new Object();
		waitLock = new Object();

	}

	/**
	 * After this call, the wake and wait methods throw NullPointerException until cinitclone runs
	 * again.
	 */
	public static void clears() {
		instance = null;
		sleepLock = null;
		waitLock = null;
	}
}
