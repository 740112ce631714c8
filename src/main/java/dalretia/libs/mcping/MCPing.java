package dalretia.libs.mcping;

import dalretia.libs.mcping.pings.IPing;
import dalretia.libs.mcping.pings.impl.LegacyPing;
import dalretia.libs.mcping.pings.impl.ModernPing;
import dalretia.libs.mcping.pings.sockets.impl.SocketChannelTCPSocket;
import dalretia.libs.mcping.pings.sockets.types.ITCPSocket;
import dalretia.libs.mcping.responses.MCPingResponse;

import java.net.InetSocketAddress;

/**
 * Builds and sends a ping to a Minecraft server.
 */
public class MCPing {
    private final IPing ping;
    private String host = "localhost";
    private int port = 25565;
    private int connectTimeout = 5000;
    private int readTimeout = 10000;

    private MCPing(IPing ping) {
        this.ping = ping;
    }

    /**
     * Creates a ping of the status protocol that servers since 1.7 answer.
     *
     * @return the ping to configure.
     */
    public static MCPing pingModern() {
        return new MCPing(new ModernPing());
    }

    /**
     * Creates a ping of an old protocol.
     *
     * @param version the protocol to use.
     * @return the ping to configure.
     */
    public static MCPing pingLegacy(LegacyPing.Version version) {
        return new MCPing(new LegacyPing(version));
    }

    /**
     * Sets the server's address.
     *
     * @param host the host name or IP address.
     * @param port the port.
     * @return this ping.
     */
    public MCPing address(String host, int port) {
        this.host = host;
        this.port = port;
        return this;
    }

    /**
     * Sets the timeouts.
     *
     * @param connectTimeout the connect timeout in milliseconds.
     * @param readTimeout    the read timeout in milliseconds.
     * @return this ping.
     */
    public MCPing timeout(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        return this;
    }

    /**
     * Sends the ping and waits for the answer.
     *
     * @return the server's answer.
     * @throws RuntimeException carrying the cause if the ping fails.
     */
    public MCPingResponse getSync() {
        try (ITCPSocket socket = new SocketChannelTCPSocket(new InetSocketAddress(host, port), connectTimeout, readTimeout)) {
            socket.connect();
            return ping.ping(socket, host, port);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
