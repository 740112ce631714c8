// Stand-in for the game servers that a room lists: a Minecraft server's status responder on a loopback port.
// It answers the modern Server List Ping (handshake, status request, JSON reply, ping/pong) and the old 0xFE
// ping with the MOTD and player counts that it was given; told legacy-only, it drops modern pings, as an old
// server does. Run: java -cp eternalmatching-stubs-1.12.2-server.jar standin.StatusResponder
//                   <port> <motd> <online> <max> [legacy]
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;

public class StatusResponder implements Closeable {
    private final ServerSocket serverSocket;
    private final String motd;
    private final int online;
    private final int max;
    private final boolean legacyOnly;

    /** Starts answering on the loopback port (0 picks a free one). */
    public StatusResponder(int port, String motd, int online, int max, boolean legacyOnly) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.motd = motd;
        this.online = online;
        this.max = max;
        this.legacyOnly = legacyOnly;
        Thread thread = new Thread(this::acceptLoop, "Status responder on port " + getPort());
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        try (StatusResponder responder = new StatusResponder(Integer.parseInt(args[0]), args[1],
                Integer.parseInt(args[2]), Integer.parseInt(args[3]), args.length > 4 && args[4].equals("legacy"))) {
            System.out.println("Answering status pings on 127.0.0.1:" + responder.getPort() + " with \"" + args[1]
                    + "\", " + args[2] + "/" + args[3] + " players" + (responder.legacyOnly ? ", old ping only" : ""));
            Thread.currentThread().join();
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                client.setSoTimeout(5000);
                // Clients are answered one at a time on this thread; a real server serves many
                // connections at once.
                answer(new DataInputStream(client.getInputStream()), new DataOutputStream(client.getOutputStream()));
            } catch (IOException ignored) {
                // the client went away, or the responder was closed
            }
        }
    }

    private void answer(DataInputStream in, DataOutputStream out) throws IOException {
        int first = in.readUnsignedByte();
        if (first == 0xFE) {
            // Always the oldest reply form, motd§online§max, whatever follows 0xFE; a 1.12.2
            // server answers 0xFE 0x01 with the §1 form that also carries protocol and version.
            String reply = motd + "\u00A7" + online + "\u00A7" + max;
            out.writeByte(0xFF);
            out.writeShort(reply.length());
            out.writeChars(reply);
            return;
        }
        if (legacyOnly) {
            return;
        }
        // The handshake's contents, next state included, are skipped, so a login handshake
        // followed by a packet also gets a status reply.
        in.readFully(new byte[readVarInt(in, first)]); // the handshake
        in.readFully(new byte[readVarInt(in, in.readUnsignedByte())]); // the status request
        JsonObject version = new JsonObject();
        version.addProperty("name", "1.12.2");
        version.addProperty("protocol", 340);
        JsonObject players = new JsonObject();
        players.addProperty("max", max);
        players.addProperty("online", online);
        JsonObject description = new JsonObject();
        description.addProperty("text", motd);
        JsonObject status = new JsonObject();
        status.add("version", version);
        status.add("players", players);
        status.add("description", description);
        byte[] json = status.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        writeVarInt(packet, 0x00);
        writeVarInt(packet, json.length);
        packet.write(json);
        send(out, packet);
        readVarInt(in, in.readUnsignedByte());
        int pingId = readVarInt(in, in.readUnsignedByte());
        long payload = in.readLong();
        if (pingId == 0x01) {
            packet = new ByteArrayOutputStream();
            writeVarInt(packet, 0x01);
            new DataOutputStream(packet).writeLong(payload);
            send(out, packet);
        }
    }

    private static void send(DataOutputStream out, ByteArrayOutputStream packet) throws IOException {
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        writeVarInt(framed, packet.size());
        packet.writeTo(framed);
        out.write(framed.toByteArray());
        out.flush();
    }

    private static int readVarInt(DataInputStream in, int firstByte) throws IOException {
        int value = 0;
        int b = firstByte;
        for (int shift = 0; ; shift += 7) {
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
            if (shift >= 28) {
                throw new IOException("VarInt too big");
            }
            b = in.readUnsignedByte();
        }
    }

    private static void writeVarInt(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
