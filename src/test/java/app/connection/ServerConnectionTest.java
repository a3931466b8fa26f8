/*
 * Drives the singleton ServerConnection through the ConnectionListener callbacks this class
 * implements; each event or Message goes onto the events queue that next() polls. Live tests
 * connect to the server that ConnectionTestBase starts. Reader tests build a fresh
 * ServerConnection by hand, give MessageReader a prepared byte stream and run it on the test
 * thread. The static login fields and the singleton outlive each test, so the @After step resets
 * them.
 */
package app.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.ConnectionTestBase;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import org.junit.After;
import org.junit.Test;

/** app.connection through ServerConnection, as the game uses it, against the stand-in server. */
public class ServerConnectionTest extends ConnectionTestBase implements ConnectionListener {
    private final ServerConnection connection = ServerConnection.getInstance();

    /**
     * Runs after every test because the singleton is shared: it clears reconnectPending,
     * disconnects, wakes sleepers and pauses 200 ms before the next test reuses the connection.
     */
    @After
    public void disconnect() throws Exception {
        connection.reconnectPending = false;
        connection.disconnect();
        ServerConnection.wakeSleepers();
        Thread.sleep(200);
    }

    public void onConnectOK() {
        events.add("connected");
    }

    public void onConnectionFail() {
        events.add("failed");
    }

    public void onDisconnected() {
        events.add("disconnected");
    }

    public void onMessage(Message message) {
        events.add(message);
        // Wakes waiters on each LOGIN reply, as the example client does; the reconnect test
        // expects the SESSION_KEY message to follow.
        if (message.type == Service.LOGIN) {
            ServerConnection.wakeWaiters();
        }
    }

    protected void connect(String address) {
        // The listener is set before connect so that the connect's own callbacks reach this test.
        connection.listener = this;
        connection.connect(address);
    }

    @Test
    public void exchangesTheKeyAndEchoesMessagesEncrypted() throws Exception {
        connectTo(server.port);
        // Two messages are sent and expected back in order: 3 bytes of type -31, then 10000 bytes
        // of type 9.
        connection.send(new Message((byte) -31, new byte[] {1, 2, 3}));
        connection.send(new Message((byte) 9, pattern(10000)));
        Message plainLength = (Message) next();
        assertEquals(-31, plainLength.type);
        assertArrayEquals(new byte[] {1, 2, 3}, plainLength.getData());
        Message echo = (Message) next();
        assertEquals(9, echo.type);
        assertArrayEquals(pattern(10000), echo.getData());
        // A non-null key shows that the key exchange took place during connect.
        assertNotNull(connection.key);
    }

    @Test
    public void reconnectCountsDownThenLogsInAndSendsTheSessionKey() throws Exception {
        connectTo(server.port);
        // These are the fields that the reconnect's login and session-key messages are expected to
        // carry.
        LoginInfo.userId = "alice";
        LoginInfo.password = "secret";
        SessionInfo.sessionKey = "token-7";
        PrintStream out = System.out;
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        // showMessage prints to System.out, so output is captured here and restored in finally
        // even when a wait fails.
        System.setOut(new PrintStream(screen, true));
        Message login;
        Message sessionKey;
        try {
            connection.reconnect(1);
            assertEquals("connected", next());
            login = (Message) next();
            sessionKey = (Message) next();
        } finally {
            System.setOut(out);
        }
        // With reconnect(1), the countdown shows both 1s and 0s.
        assertTrue(screen.toString().contains("Reconnect: 1s"));
        assertTrue(screen.toString().contains("Reconnect: 0s"));
        assertEquals(Service.LOGIN, login.type);
        // getReader returns one shared stream, so each readUTF takes the next string: user,
        // password, version.
        assertEquals("alice", login.getReader().readUTF());
        assertEquals("secret", login.getReader().readUTF());
        assertEquals("1.4.3", login.getReader().readUTF());
        assertEquals(Service.SESSION_KEY, sessionKey.type);
        assertEquals("token-7", sessionKey.getReader().readUTF());
    }

    @Test
    public void readerDecryptsAnExtendedFrameAndCountsItOnce() throws Exception {
        byte[] key = {3, 17, 101};
        ServerConnection reading = new ServerConnection();
        reading.connected = true;
        reading.key = key;
        ServerConnection.setEncrypted(reading, true);
        reading.input = new DataInputStream(new ByteArrayInputStream(encryptedExtendedFrame(key, 9, pattern(10000))));
        reading.listener = this;
        new MessageReader(reading).run();
        Message message = (Message) next();
        assertEquals(9, message.type);
        assertArrayEquals(pattern(10000), message.getData());
        // The frame is 1 marker + 1 type + 4 length + 10000 body = 10006 bytes, and 10005 are
        // expected; counting the body twice would give about 20000.
        assertEquals(10000 + 5, reading.bytesReceived);
        assertEquals("disconnected", next());
    }

    @Test
    public void readerTakesAPlainExtendedFrameBeforeTheKey() throws Exception {
        ServerConnection reading = new ServerConnection();
        reading.connected = true;
        // A key of {0} XORs every byte with zero, so the frame stays plain; no key or encryption
        // is set here.
        reading.input = new DataInputStream(new ByteArrayInputStream(encryptedExtendedFrame(new byte[] {0}, 9, pattern(300))));
        reading.listener = this;
        new MessageReader(reading).run();
        assertArrayEquals(pattern(300), ((Message) next()).getData());
    }
}
