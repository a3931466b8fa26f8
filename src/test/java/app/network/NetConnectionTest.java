/*
 * Exercises the singleton NetConnection through the NetEventListener methods implemented here,
 * each event or Packet queued for next() to poll. Live tests connect to the server
 * ConnectionTestBase starts. Reader tests give PacketReader a prepared byte stream on a new
 * NetConnection and run it on the test thread. The singleton and the static LoginConfig and
 * ServerConfig fields survive each test, so @After resets them.
 */
package app.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.ConnectionTestBase;
import app.network.main.GameMidlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Test;

/** app.network through NetConnection, as the game uses it, against the stand-in server. */
public class NetConnectionTest extends ConnectionTestBase implements NetEventListener {
    private final NetConnection connection = NetConnection.getInstance();

    /**
     * Runs after each test: clears reconnecting, disconnects, wakes sleepers and waits 200 ms,
     * since the next test reuses the same singleton.
     */
    @After
    public void disconnect() throws Exception {
        connection.reconnecting = false;
        connection.disconnect();
        NetConnection.wakeSleepers();
        Thread.sleep(200);
    }

    public void onConnected() {
        events.add("connected");
    }

    public void onConnectFailed() {
        events.add("failed");
    }

    public void onDisconnected() {
        events.add("disconnected");
    }

    public void onPacket(Packet packet) {
        events.add(packet);
        // Wakes acknowledgement waiters on each LOGIN reply, as the example client does; the
        // reconnect test then waits for RESUME.
        if (packet.id == GameSession.LOGIN) {
            NetConnection.wakeAckWaiters();
        }
    }

    protected void connect(String address) {
        // Sets serverAddress too, as the example does, alongside the listener, before connecting.
        GameMidlet.serverAddress = address;
        connection.listener = this;
        connection.connect(address);
    }

    @Test
    public void exchangesTheKeyAndEchoesMessagesEncrypted() throws Exception {
        connectTo(server.port);
        // Expected back in order: 3 bytes with id -31, then a 10000-byte body with id 9.
        connection.send(new Packet((byte) -31, new byte[] {1, 2, 3}));
        connection.send(new Packet((byte) 9, pattern(10000)));
        Packet plainLength = (Packet) next();
        assertEquals(-31, plainLength.id);
        assertArrayEquals(new byte[] {1, 2, 3}, plainLength.getData());
        Packet echo = (Packet) next();
        assertEquals(9, echo.id);
        assertArrayEquals(pattern(10000), echo.getData());
        // encryptionKey is non-null only after the key exchange has happened.
        assertNotNull(connection.encryptionKey);
    }

    @Test
    public void reconnectCountsDownThenLogsInAndResumes() throws Exception {
        connectTo(server.port);
        // These values should reappear in the login and resume packets that the reconnect sends.
        LoginConfig.loginName = "alice";
        LoginConfig.loginPassword = "secret";
        ServerConfig.sessionToken = "token-7";
        PrintStream out = System.out;
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        // showStatus prints to System.out; output is captured and restored in finally, so a failed
        // wait leaves no redirect behind.
        System.setOut(new PrintStream(screen, true));
        Packet login;
        Packet resume;
        try {
            connection.reconnect(1);
            assertEquals("connected", next());
            login = (Packet) next();
            resume = (Packet) next();
        } finally {
            System.setOut(out);
        }
        // With reconnect(1), both countdown steps, 1s and 0s, are expected on screen.
        assertTrue(screen.toString().contains("Reconnect: 1s"));
        assertTrue(screen.toString().contains("Reconnect: 0s"));
        assertEquals(GameSession.LOGIN, login.id);
        // getDataStream is one shared stream, so the readUTF calls return name, password, version
        // in turn.
        assertEquals("alice", login.getDataStream().readUTF());
        assertEquals("secret", login.getDataStream().readUTF());
        assertEquals("1.4.3", login.getDataStream().readUTF());
        assertEquals(GameSession.RESUME, resume.id);
        assertEquals("token-7", resume.getDataStream().readUTF());
    }

    @Test
    public void readerDecryptsAnExtendedFrameAndCountsItOnce() throws Exception {
        byte[] key = {3, 17, 101};
        NetConnection reading = new NetConnection();
        reading.connected = true;
        reading.encryptionKey = key;
        NetConnection.setEncrypted(reading, true);
        reading.input = new DataInputStream(new ByteArrayInputStream(encryptedExtendedFrame(key, 9, pattern(10000))));
        reading.listener = this;
        new PacketReader(reading).run();
        Packet packet = (Packet) next();
        assertEquals(9, packet.id);
        assertArrayEquals(pattern(10000), packet.getData());
        // The full frame is 1 + 1 + 4 + 10000 = 10006 bytes; the expected 10005 shows the body
        // counted once, not twice.
        assertEquals(10000 + 5, reading.bytesReceived);
        assertEquals("disconnected", next());
    }

    @Test
    public void readerTakesAPlainExtendedFrameBeforeTheKey() throws Exception {
        NetConnection reading = new NetConnection();
        reading.connected = true;
        // Key {0} leaves every byte unchanged, so this is a plain frame, read before any key or
        // encryption is set.
        reading.input = new DataInputStream(new ByteArrayInputStream(encryptedExtendedFrame(new byte[] {0}, 9, pattern(300))));
        reading.listener = this;
        new PacketReader(reading).run();
        assertArrayEquals(pattern(300), ((Packet) next()).getData());
    }
}
