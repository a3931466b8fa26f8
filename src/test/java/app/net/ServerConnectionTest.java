/*
 * Runs the singleton ServerConnection against ConnectionCallback methods implemented here, queuing
 * each event or Packet for next() to poll. Live tests connect to the server started by
 * ConnectionTestBase. Reader tests hand MessageReader a prepared byte stream on a fresh
 * ServerConnection and run it on the test thread. The static config fields and the singleton
 * persist between tests, hence the @After reset.
 */
package app.net;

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

/** app.net through ServerConnection, as the game uses it, against the stand-in server. */
public class ServerConnectionTest extends ConnectionTestBase implements ConnectionCallback {
    private final ServerConnection connection = ServerConnection.getInstance();

    /**
     * After each test, clears reconnectPending, disconnects, wakes the reader and waits 200 ms
     * before the shared singleton is used again.
     */
    @After
    public void disconnect() throws Exception {
        connection.reconnectPending = false;
        connection.disconnect();
        ServerConnection.wakeReader();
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

    public void onMessage(Packet packet) {
        events.add(packet);
        // Each LOGIN reply wakes the writer; the reconnect test then expects the RESTORE packet.
        if (packet.command == SessionService.LOGIN) {
            ServerConnection.wakeWriter();
        }
    }

    protected void connect(String address) {
        // Set before connect so the connect's callbacks arrive here.
        connection.listener = this;
        connection.connect(address);
    }

    @Test
    public void exchangesTheKeyAndEchoesMessagesEncrypted() throws Exception {
        connectTo(server.port);
        // Both packets should come back in send order: 3 bytes of command -31, then 10000 bytes of
        // command 9.
        connection.send(new Packet((byte) -31, new byte[] {1, 2, 3}));
        connection.send(new Packet((byte) 9, pattern(10000)));
        Packet plainLength = (Packet) next();
        assertEquals(-31, plainLength.command);
        assertArrayEquals(new byte[] {1, 2, 3}, plainLength.getData());
        Packet echo = (Packet) next();
        assertEquals(9, echo.command);
        assertArrayEquals(pattern(10000), echo.getData());
        // The key is set only once the exchange has run.
        assertNotNull(connection.key);
    }

    @Test
    public void reconnectCountsDownThenLogsInAndRestores() throws Exception {
        connectTo(server.port);
        // These static fields supply what the reconnect's login and restore packets are expected
        // to hold.
        ClientConfig.clientName = "client";
        ClientConfig.clientVersion = "2.0";
        ServerSettings.sessionToken = "token-7";
        PrintStream out = System.out;
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        // Captures what showMessage prints; finally puts System.out back even if a wait fails.
        System.setOut(new PrintStream(screen, true));
        Packet login;
        Packet restore;
        try {
            connection.reconnect(1);
            assertEquals("connected", next());
            login = (Packet) next();
            restore = (Packet) next();
        } finally {
            System.setOut(out);
        }
        // reconnect(1) is expected to print both the 1s and the 0s step.
        assertTrue(screen.toString().contains("Reconnect: 1s"));
        assertTrue(screen.toString().contains("Reconnect: 0s"));
        assertEquals(SessionService.LOGIN, login.command);
        // reader() returns the same stream on each call, so the three readUTF calls yield the
        // name, the version, then "1.4.3".
        assertEquals("client", login.reader().readUTF());
        assertEquals("2.0", login.reader().readUTF());
        assertEquals("1.4.3", login.reader().readUTF());
        assertEquals(SessionService.RESTORE, restore.command);
        assertEquals("token-7", restore.reader().readUTF());
    }

    @Test
    public void readerDecryptsAnExtendedFrameAndCountsItOnce() throws Exception {
        byte[] key = {3, 17, 101};
        ServerConnection reading = new ServerConnection();
        reading.open = true;
        reading.key = key;
        ServerConnection.setEncrypted(reading, true);
        reading.inputStream = new DataInputStream(new ByteArrayInputStream(encryptedExtendedFrame(key, 9, pattern(10000))));
        reading.listener = this;
        new MessageReader(reading).run();
        Packet packet = (Packet) next();
        assertEquals(9, packet.command);
        assertArrayEquals(pattern(10000), packet.getData());
        // The frame holds 1 + 1 + 4 + 10000 = 10006 bytes; 10005 are expected, so the 10000-byte
        // body counts once.
        assertEquals(10000 + 5, reading.bytesReceived);
        assertEquals("disconnected", next());
    }

    @Test
    public void readerTakesAPlainExtendedFrameBeforeTheKey() throws Exception {
        ServerConnection reading = new ServerConnection();
        reading.open = true;
        // XOR with key {0} changes no byte, so the reader gets a plain frame while no key is set.
        reading.inputStream = new DataInputStream(new ByteArrayInputStream(encryptedExtendedFrame(new byte[] {0}, 9, pattern(300))));
        reading.listener = this;
        new MessageReader(reading).run();
        assertArrayEquals(pattern(300), ((Packet) next()).getData());
    }
}
