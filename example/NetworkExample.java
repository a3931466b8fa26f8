// The caller's part, as the game plays it, against app.network: connect, log in, reconnect, resume, disconnect.
// Run after `mvn -q package dependency:copy-dependencies`, with `java stubs/GameServer.java PORT` started:
//   java -cp "target/classes:target/dependency/*" example/NetworkExample.java socket://127.0.0.1:PORT USER PASSWORD
import app.network.GameSession;
import app.network.LoginConfig;
import app.network.NetConnection;
import app.network.NetEventListener;
import app.network.Packet;
import app.network.ServerConfig;
import app.network.main.GameMidlet;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Runs one login and one reconnect against the server named on the command line, then disconnects
 * once the session has been resumed.
 */
public final class NetworkExample
{
    public static void main(String[] args) throws InterruptedException
    {
        // The static fields are filled before connecting; NetConnectionTest shows that a reconnect
        // logs in again with loginName and loginPassword and resumes with sessionToken.
        GameMidlet.serverAddress = args[0];
        LoginConfig.loginName = args[1];
        LoginConfig.loginPassword = args[2];
        ServerConfig.sessionToken = "example-session";
        final NetConnection connection = NetConnection.getInstance();
        // Counted down only by the RESUME reply, so main stays blocked until the reconnect has
        // finished.
        final CountDownLatch resumed = new CountDownLatch(1);
        connection.listener = new NetEventListener()
        {
            public void onConnected()
            {
                System.out.println("connected");
            }

            public void onConnectFailed()
            {
                System.out.println("connect failed");
                // Exits here because no RESUME can follow a failed connect, and main would
                // otherwise wait on the latch forever.
                System.exit(1);
            }

            public void onDisconnected()
            {
                System.out.println("disconnected");
            }

            public void onPacket(Packet packet)
            {
                StringBuilder text = new StringBuilder("packet " + packet.id + ":");
                try
                {
                    // getDataStream returns the same stream on every call, so each readUTF takes
                    // the next string until none remain; data that is not UTF strings ends in the
                    // catch.
                    while (packet.getDataStream().available() > 0)
                    {
                        text.append(' ').append(packet.getDataStream().readUTF());
                    }
                }
                catch (IOException e)
                {
                    text.append(" (not strings)");
                }
                System.out.println(text);
                if (packet.id == GameSession.LOGIN)
                {
                    NetConnection.wakeAckWaiters();
                    // Only a LOGIN reply that arrives while reconnecting is unset starts a
                    // reconnect, so the second LOGIN, received during the reconnect, does not
                    // start another.
                    if (!connection.reconnecting)
                    {
                        // Passes 2 seconds; NetConnectionTest shows the countdown printed as
                        // "Reconnect: Ns" before login and resume are resent.
                        connection.reconnect(2);
                    }
                }
                else if (packet.id == GameSession.RESUME)
                {
                    // Cleared once RESUME arrives, then sleepers are woken and main is released.
                    connection.reconnecting = false;
                    NetConnection.wakeSleepers();
                    resumed.countDown();
                }
            }
        };
        connection.connect(GameMidlet.serverAddress);
        // This is the same version string the tests expect in the login that a reconnect sends.
        GameSession.getInstance().login(LoginConfig.loginName, LoginConfig.loginPassword, "1.4.3");
        resumed.await();
        connection.disconnect();
        System.out.println("done");
    }
}
