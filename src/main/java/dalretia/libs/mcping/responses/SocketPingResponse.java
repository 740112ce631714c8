package dalretia.libs.mcping.responses;

import java.util.Optional;

import javax.annotation.Nonnull;

import lombok.ToString;

/**
 * Represents a response to a socket ping indicating the server's latency and
 * information about the server.
 */
@ToString
public class SocketPingResponse implements IPingResponse {
    /**
     * The server's latency.
     */
    public int latency;
    /**
     * The server's information.
     */
    public Server server;

    @Override
    @Nonnull
    public String getAddress() {
        // A missing server and a null ip both map to "Unknown", keeping the @Nonnull contract.
        return Optional.ofNullable(server)
                .map(s -> s.ip)
                .orElse("Unknown");
    }

    @Override
    public int getPort() {
        return Optional.ofNullable(server)
                .map(s -> s.port)
                .orElse(-1);
    }

    @Override
    public long getPing() {
        // Widened from int; a latency that was never set reads as 0, not the -1 sentinel.
        return latency;
    }

    /**
     * Represents information about a server.
     */
    @ToString
    public static class Server {
        /**
         * The IP address of the server.
         */
        public String ip;
        /**
         * The port of the server.
         */
        public int port = -1;
    }
}
