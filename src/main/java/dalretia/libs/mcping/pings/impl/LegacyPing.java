/*
 * Sends the chosen version's request bytes and reads the server's kick packet in reply. The reply
 * is packet id 0xFF, then a length counted in UTF-16 chars, then that many chars. The text is
 * split at its last two section signs into the motd and the online and max counts, which fill an
 * MCPingResponse. A wrong packet id or a reply that does not fit this form throws IOException. The
 * socket must already be connected.
 */
package dalretia.libs.mcping.pings.impl;

import dalretia.libs.mcping.pings.IPing;
import dalretia.libs.mcping.pings.sockets.types.ITCPSocket;
import dalretia.libs.mcping.responses.MCPingResponse;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The old 0xFE ping, which servers before 1.7 answer, and newer ones still do.
 */
public class LegacyPing implements IPing {
    private final Version version;

    public LegacyPing(Version version) {
        this.version = version;
    }

    @Override
    public MCPingResponse ping(ITCPSocket socket, String host, int port) throws IOException {
        socket.getOutputStream().write(version.request);

        DataInputStream in = new DataInputStream(socket.getInputStream());
        int packetId = in.readUnsignedByte();
        if (packetId != 0xFF) {
            throw new IOException("Expected a kick packet, got packet " + packetId);
        }
        // The length counts UTF-16 chars, not bytes, and readChar takes two big-endian bytes for
        // each one.
        char[] chars = new char[in.readUnsignedShort()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = in.readChar();
        }
        String reply = new String(chars);

        // motd§online§max: the motd may hold § itself, the counts do not
        int maxStart = reply.lastIndexOf('\u00A7');
        // For "Hi§3§20", maxStart is 4 and onlineStart is 2, which gives motd "Hi", online 3 and
        // max 20. When maxStart is 0 there is no room for a second sign before it, so onlineStart
        // becomes -1.
        int onlineStart = maxStart > 0 ? reply.lastIndexOf('\u00A7', maxStart - 1) : -1;
        if (onlineStart < 0) {
            throw new IOException("Invalid legacy ping reply: " + reply);
        }
        MCPingResponse response = new MCPingResponse();
        response.motd = reply.substring(0, onlineStart);
        try {
            response.onlinePlayers = Integer.parseInt(reply.substring(onlineStart + 1, maxStart));
            response.maxPlayers = Integer.parseInt(reply.substring(maxStart + 1));
        } catch (NumberFormatException e) {
            throw new IOException("Invalid legacy ping reply: " + reply, e);
        }
        return response;
    }

    /**
     * The old protocols.
     */
    public enum Version {
        /**
         * Beta 1.8 to 1.3: 0xFE alone, answered with "motd§online§max".
         */
        B1_8(new byte[]{(byte) 0xFE});

        /**
         * Written to the socket as is, the same bytes for every ping of this version.
         */
        private final byte[] request;

        Version(byte[] request) {
            this.request = request;
        }
    }
}
