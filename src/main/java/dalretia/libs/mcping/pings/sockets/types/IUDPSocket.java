package dalretia.libs.mcping.pings.sockets.types;

import java.io.IOException;

/**
 * Interface for UDP sockets.
 */
public interface IUDPSocket extends AutoCloseable {

    /**
     * Connects to the UDP socket.
     *
     * @throws IOException if an I/O error occurs while trying to connect to the UDP socket.
     */
    void connect() throws IOException;

    /**
     * Sends data over the UDP socket.
     *
     * @param data the data to send.
     * @throws IOException if an I/O error occurs while sending the data.
     */
    void send(byte[] data) throws IOException;

    /**
     * Receives data over the UDP socket.
     *
     * @param maxLength the maximum length of the data to receive.
     * @return the received data.
     * @throws IOException if an I/O error occurs while receiving the data.
     */
    byte[] receive(int maxLength) throws IOException;
}
