package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** What the tests of the three variants share: the stand-in server, the listener's events and the wire data. */
public abstract class ConnectionTestBase {
    /**
     * One server per test class, started before its first test and closed after its last.
     */
    protected static StandInServer server;
    /** What the test's listener was told: "connected", "failed", "disconnected" or a message. */
    protected final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /** Sets the test as the variant's listener and connects its connection to the address. */
    protected abstract void connect(String address);

    /**
     * A connect must report connected as its very first event.
     */
    protected void connectTo(int port) throws InterruptedException {
        connect("socket://127.0.0.1:" + port);
        assertEquals("connected", next());
    }

    @Test
    public void connectingWhereNothingListensFails() throws Exception {
        // The port was free a moment ago, so the open is refused.
        connect("socket://127.0.0.1:" + StandInServer.freePort());
        assertEquals("failed", next());
    }

    @Test
    public void serverGoingAwayDisconnects() throws Exception {
        StandInServer leaving = new StandInServer();
        connectTo(leaving.port);
        // Gives the open session time to settle, so the loss is reported as a disconnect, not a
        // failure.
        Thread.sleep(600);
        leaving.close();
        assertEquals("disconnected", next());
    }

    @Test
    public void anOpenThatOutlastsTheWatchdogIsDroppedAfterTheFailure() throws Exception {
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                Socket first = new Socket(); Socket second = new Socket()) {
            // Two unaccepted connections fill the queue: the client's open waits on its SYN retries.
            first.connect(full.getLocalSocketAddress());
            second.connect(full.getLocalSocketAddress());
            connect("socket://127.0.0.1:" + full.getLocalPort());
            // The watchdog must report the failure within 25 seconds, while the open still hangs.
            assertEquals("failed", events.poll(25, TimeUnit.SECONDS));
            // Accepts the two fillers; the third accept is the client's late open.
            full.setSoTimeout(30000);
            full.accept().close();
            full.accept().close();
            try (Socket late = full.accept()) {
                // A read of -1 means the client closed the socket without writing a byte.
                assertEquals("the late socket is closed unused", -1, late.getInputStream().read());
            }
            // No connected event may follow the failure.
            assertTrue(events.isEmpty());
        }
    }

    protected Object next() throws InterruptedException {
        // Bounded, so a missing event fails the test instead of hanging it.
        Object event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event in time", event);
        return event;
    }

    protected static byte[] pattern(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Truncated to a byte, so the values repeat every 256: index 40 gives 280, stored as
            // 24.
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    /** An extended (-32) frame with its 4-byte length, XOR-encrypted with the key as the server sends it; a key of {0} leaves it plain. */
    protected static byte[] encryptedExtendedFrame(byte[] key, int type, byte[] body) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        // Layout is marker, type, 4-byte big-endian length, then body; a 10000-byte body makes a
        // 10006-byte frame.
        out.writeByte(-32);
        out.writeByte(type);
        out.writeInt(body.length);
        out.write(body);
        byte[] wire = frame.toByteArray();
        for (int i = 0; i < wire.length; i++) {
            // The key repeats over the whole frame, marker included: with {3, 17, 101}, byte 3
            // uses 3 again.
            wire[i] ^= key[i % key.length];
        }
        return wire;
    }
}
