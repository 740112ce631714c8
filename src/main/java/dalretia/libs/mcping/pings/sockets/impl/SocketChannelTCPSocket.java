/*
 * connect opens a non-blocking SocketChannel and waits on a selector for up to connectTimeout ms
 * for the connection. It then wraps the channel in a SocketChannelInputStream with readTimeout and
 * in an OutputStream that keeps writing until every byte is sent. Both getters return null until
 * connect has run. close shuts the input stream if one was made, and otherwise the channel.
 */
package dalretia.libs.mcping.pings.sockets.impl;

import dalretia.libs.mcping.pings.sockets.types.ITCPSocket;
import dalretia.libs.mcping.stream.SocketChannelInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * A TCP socket on a non-blocking SocketChannel, with a connect timeout and a read timeout.
 */
public class SocketChannelTCPSocket implements ITCPSocket {
    private final SocketAddress address;
    private final int connectTimeout;
    private final int readTimeout;
    private SocketChannel channel;
    private InputStream inputStream;
    private OutputStream outputStream;

    public SocketChannelTCPSocket(SocketAddress address, int connectTimeout, int readTimeout) {
        this.address = address;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    @Override
    public void connect() throws IOException {
        this.channel = SocketChannel.open();
        this.channel.configureBlocking(false);
        // A non-blocking connect may finish at once and return true, and then the selector is
        // skipped.
        if (!this.channel.connect(this.address)) {
            try (Selector selector = Selector.open()) {
                this.channel.register(selector, SelectionKey.OP_CONNECT);
                // select returns 0 when the timeout passes with no ready key. A timeout of 0 waits
                // with no limit.
                if (selector.select(this.connectTimeout) == 0) {
                    throw new SocketTimeoutException("Connect timed out");
                }
                // finishConnect completes the connection or throws its failure, such as a refused
                // connection.
                this.channel.finishConnect();
            }
        }
        this.inputStream = new SocketChannelInputStream(this.channel, this.readTimeout);
        this.outputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
                // On a non-blocking channel, write may take only part of the buffer or none of it,
                // so the loop repeats until nothing remains.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    @Override
    public InputStream getInputStream() {
        return this.inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    @Override
    public void close() throws IOException {
        // Only one of the two is closed: the channel directly, and only when connect failed before
        // the input stream was made.
        if (this.inputStream != null) {
            this.inputStream.close();
        } else if (this.channel != null) {
            this.channel.close();
        }
    }
}
