package dalretia.libs.mcping.pings.sockets.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for TCP sockets.
 */
public interface ITCPSocket extends AutoCloseable {

    /**
     * Establishes a connection to the socket.
     *
     * @throws IOException if an I/O error occurs while trying to connect to the socket.
     */
    void connect() throws IOException;

    /**
     * Returns the input stream for this socket.
     *
     * @return the input stream for this socket.
     */
    InputStream getInputStream();

    /**
     * Returns the output stream for this socket.
     *
     * @return the output stream for this socket.
     */
    OutputStream getOutputStream();
}
