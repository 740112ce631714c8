/*
 * Turns a ServerInfo into a ServerStatus by pinging the server through the mcping library. ping
 * first rejects out-of-range ports, then tries a modern ping and falls back to a legacy ping if
 * anything in the modern path throws, including filling the status. A successful response sets the
 * MOTD and player counts and may apply an expected-MOTD check; a failed legacy attempt becomes an
 * offline status whose MOTD describes the error.
 */
package dalretia.spigot.eternalmatching.gui.ping;

import dalretia.libs.mcping.MCPing;
import dalretia.libs.mcping.pings.impl.LegacyPing;
import dalretia.libs.mcping.responses.MCPingResponse;
import dalretia.spigot.eternalmatching.gui.model.ServerInfo;
import dalretia.spigot.eternalmatching.gui.model.ServerStatus;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class ServerPinger {
    private final int serverTimeout;
    private final boolean enableMotdCheck;

    public ServerPinger(int serverTimeout, boolean enableMotdCheck) {
        this.serverTimeout = serverTimeout;
        this.enableMotdCheck = enableMotdCheck;
    }

    /**
     * Ping failures come back through the returned status rather than being thrown, and only the
     * legacy attempt's exception reaches setErrorStatus; the modern one is dropped.
     */
    public ServerStatus ping(ServerInfo server) {
        ServerStatus status = new ServerStatus();

        // Ports outside 1 to 65535 skip the network entirely: port 0 yields an offline status with
        // the MOTD "Invalid port: 0".
        if (server.getPort() < 1 || server.getPort() > 65535) {
            status.setOnline(false);
            status.setMotd("Invalid port: " + server.getPort());
            status.setOnlinePlayers(0);
            status.setMaxPlayers(0);
            return status;
        }

        try {
            MCPingResponse response = pingWithModern(server);
            fillServerStatus(status, response, server);
        } catch (Exception e) {
            try {
                MCPingResponse legacyResponse = pingWithLegacy(server);
                fillServerStatus(status, legacyResponse, server);
            } catch (Exception ex) {
                setErrorStatus(status, ex);
            }
        }

        return status;
    }

    private MCPingResponse pingWithModern(ServerInfo server) {
        return MCPing.pingModern()
                .address(server.getAddress(), server.getPort())
                .timeout(serverTimeout, 10000)
                .getSync();
    }

    private MCPingResponse pingWithLegacy(ServerInfo server) {
        return MCPing.pingLegacy(LegacyPing.Version.B1_8)
                .address(server.getAddress(), server.getPort())
                .timeout(serverTimeout, 10000)
                .getSync();
    }

    private void fillServerStatus(ServerStatus status, MCPingResponse response, ServerInfo server) {
        status.setOnline(true);
        String motd = response.getMotd();
        status.setMotd(motd);

        // Negative counts from the response are clamped to zero, so a reported -1 players is
        // stored as 0.
        int onlinePlayers = response.getOnlinePlayers() >= 0 ? response.getOnlinePlayers() : 0;
        int maxPlayers = response.getMaxPlayers() >= 0 ? response.getMaxPlayers() : 0;

        status.setOnlinePlayers(onlinePlayers);
        status.setMaxPlayers(maxPlayers);

        // With the check enabled and an expected MOTD set, a reachable server counts as online
        // only if its MOTD contains that text; for example, an expected "Lobby" accepts "Main
        // Lobby #1".
        if (enableMotdCheck && !server.getExpectedMotd().isEmpty()) {
            status.setOnline(motd.contains(server.getExpectedMotd()));
        }
    }

    private void setErrorStatus(ServerStatus status, Exception e) {
        status.setOnline(false);
        status.setOnlinePlayers(0);
        status.setMaxPlayers(0);

        // SocketTimeoutException is a subclass of IOException, so it must be tested first or
        // timeouts would get the generic network-error message.
        if (e instanceof SocketTimeoutException) {
            status.setMotd("Timeout (" + serverTimeout + "ms)");
        } else if (e instanceof IOException) {
            status.setMotd("Network error: " + e.getMessage());
        } else if (e instanceof RuntimeException && e.getCause() != null) {
            status.setMotd("Ping error: " + e.getCause().getMessage());
        } else {
            status.setMotd("Server error: " + e.getMessage());
        }
    }
}
