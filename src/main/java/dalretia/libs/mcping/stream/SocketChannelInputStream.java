/*
 * Adapts a SocketChannel to the InputStream API with a timeout on each read: every read waits on a
 * private Selector until the channel is readable, then pulls one byte through a one-byte direct
 * buffer. The channel must be non-blocking, because registering a blocking channel with a Selector
 * throws.
 */
package dalretia.libs.mcping.stream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class SocketChannelInputStream extends InputStream {
    private final SocketChannel socketChannel;
    private final int readTimeout;
    private final ByteBuffer buffer;
    private final Selector selector;

    public SocketChannelInputStream(SocketChannel socketChannel, int readTimeout) throws IOException {
        this.socketChannel = socketChannel;
        this.readTimeout = readTimeout;
        this.buffer = ByteBuffer.allocateDirect(1);
        this.selector = Selector.open();
        this.socketChannel.register(selector, SelectionKey.OP_READ);
    }

    private void removeKey() {
        Iterator<SelectionKey> iterator = this.selector.selectedKeys().iterator();
        if (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    public int read() throws IOException {
        this.buffer.clear();
        while (this.buffer.position() == 0) {
            // A zero return means no key became ready within readTimeout milliseconds; a timeout
            // of 0 would wait with no limit.
            int numKeys = this.selector.select(this.readTimeout);
            if (numKeys == 0) {
                throw new IOException("Read timeout");
            }
            // Removing the selected key lets the next select count readiness again rather than
            // return zero for a key already in the selected set.
            removeKey();
            // A non-blocking read can copy zero bytes, which keeps the loop going; a negative
            // count means end of stream.
            if (this.socketChannel.read(this.buffer) < 0) {
                return -1;
            }
        }
        this.buffer.flip();
        // Masking maps the signed byte to 0..255 (byte -2 becomes 254), so -1 stays reserved for
        // end of stream.
        return this.buffer.get() & 0xFF;
    }

    public void close() throws IOException {
        super.close();
        this.selector.close();
        this.socketChannel.close();
    }
}
