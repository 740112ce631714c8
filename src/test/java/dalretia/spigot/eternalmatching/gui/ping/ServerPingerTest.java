/*
 * Pings status responders on the loopback address with a ServerPinger built with 2000 and true,
 * and checks the ServerStatus it gives for a modern answer, an answer to the old ping only, a port
 * where nothing listens, port 0 and a MOTD lacking the expected text. Each responder takes a free
 * port through port 0 and is closed by try-with-resources.
 */
package dalretia.spigot.eternalmatching.gui.ping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalretia.spigot.eternalmatching.gui.model.ServerInfo;
import dalretia.spigot.eternalmatching.gui.model.ServerStatus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import standin.StatusResponder;

class ServerPingerTest {
    private final ServerPinger pinger = new ServerPinger(2000, true);

    private static ServerInfo server(int port, String expectedMotd) {
        return new ServerInfo("s1", "Survival", "127.0.0.1", port, expectedMotd, -1);
    }

    @Test
    void modernPingGivesOnlineMotdAndPlayers() throws IOException {
        try (StatusResponder responder = new StatusResponder(0, "\u00A7aSurvival Games", 3, 20, false)) {
            ServerStatus status = pinger.ping(server(responder.getPort(), "Survival"));
            assertTrue(status.isOnline());
            // Only the end is checked, so text ahead of the responder's MOTD is allowed.
            assertTrue(status.getMotd().endsWith("\u00A7aSurvival Games"), status.getMotd());
            assertEquals(3, status.getOnlinePlayers());
            assertEquals(20, status.getMaxPlayers());
        }
    }

    @Test
    void serverAnsweringOnlyTheOldPingIsReachedThroughTheFallback() throws IOException {
        // true makes this responder answer only the old ping.
        try (StatusResponder responder = new StatusResponder(0, "Old \u00A7cServer", 7, 50, true)) {
            long start = System.currentTimeMillis();
            ServerStatus status = pinger.ping(server(responder.getPort(), ""));
            assertTrue(status.isOnline());
            assertEquals("Old \u00A7cServer", status.getMotd());
            assertEquals(7, status.getOnlinePlayers());
            assertEquals(50, status.getMaxPlayers());
            // The bound is 2000 ms, the same number the pinger was built with.
            assertTrue(System.currentTimeMillis() - start < 2000, "the dropped modern ping must fail at once");
        }
    }

    @Test
    void portWhereNothingListensIsOfflineWithTheError() throws IOException {
        int port;
        // The port is bound and closed at once, so a connect to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        ServerStatus status = pinger.ping(server(port, ""));
        assertFalse(status.isOnline());
        assertEquals("Ping error: Connection refused", status.getMotd());
        // For this failure the maximum player count is 0.
        assertEquals(0, status.getMaxPlayers());
    }

    @Test
    void portOutOfRangeIsInvalid() {
        ServerStatus status = pinger.ping(server(0, ""));
        assertFalse(status.isOnline());
        assertEquals("Invalid port: 0", status.getMotd());
    }

    @Test
    void motdWithoutTheExpectedTextIsOffline() throws IOException {
        try (StatusResponder responder = new StatusResponder(0, "Lobby", 1, 10, false)) {
            ServerStatus status = pinger.ping(server(responder.getPort(), "Survival"));
            assertFalse(status.isOnline());
            // The responder's player count is still reported although the MOTD lacks Survival and
            // the server counts as offline.
            assertEquals(1, status.getOnlinePlayers());
        }
    }
}
