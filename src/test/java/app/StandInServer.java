package app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** Runs stubs/GameServer.java, the stand-in for the game's server, as a child process on a free port. */
public final class StandInServer implements AutoCloseable {
    /**
     * Chosen here and released; the child binds it when it starts.
     */
    public final int port = freePort();
    private final Process process;

    public StandInServer() throws Exception {
        // Runs the stub as a source file with this JVM's launcher; the path is relative to the
        // working directory.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks for the first line, with stderr merged in; null means the child exited before
        // printing.
        String first = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (first == null || !first.contains("listening")) {
            throw new IllegalStateException("stand-in did not start: " + first);
        }
    }

    /** A port on this machine where nothing listens. */
    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waits for the child to end, so its port is closed before this returns.
        process.waitFor();
    }
}
