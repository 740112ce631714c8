package dalretia.libs.mcping.pings;

import dalretia.libs.mcping.pings.sockets.types.ITCPSocket;
import dalretia.libs.mcping.responses.MCPingResponse;

import java.io.IOException;

/**
 * Interface for the ping protocols.
 */
public interface IPing {

    /**
     * Pings a server over a connected socket.
     *
     * @param socket the connected socket.
     * @param host   the host name that the server was reached by.
     * @param port   the port that the server was reached on.
     * @return the server's answer.
     * @throws IOException if the server does not answer as the protocol expects.
     */
    MCPingResponse ping(ITCPSocket socket, String host, int port) throws IOException;
}
