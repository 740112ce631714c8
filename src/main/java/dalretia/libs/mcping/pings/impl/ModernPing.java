/*
 * Builds a handshake packet in a buffer: id 0, protocol -1, the host as UTF-8, the port, and next
 * state 1. It frames the handshake with its VarInt length, appends a status request of length 1
 * and id 0, and sends both in one write. It then reads the response frame (a length, an id that
 * must be 0, and a VarInt count of UTF-8 JSON bytes) and parses the JSON with Gson. The
 * description becomes the motd and players.online and players.max become the counts. writeVarInt
 * and readVarInt encode seven bits per byte, low bits first.
 */
package dalretia.libs.mcping.pings.impl;

import dalretia.libs.mcping.pings.IPing;
import dalretia.libs.mcping.pings.sockets.types.ITCPSocket;
import dalretia.libs.mcping.responses.DescriptionType;
import dalretia.libs.mcping.responses.MCPingResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

/**
 * The status protocol of servers since 1.7: a handshake and a status request, answered with JSON.
 */
public class ModernPing implements IPing {
    /**
     * No version of our own: the server answers with its own.
     */
    private static final int PROTOCOL_VERSION = -1;
    /**
     * The handshake's next-state value that asks for status rather than login.
     */
    private static final int STATUS_STATE = 1;

    @Override
    public MCPingResponse ping(ITCPSocket socket, String host, int port) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());

        ByteArrayOutputStream handshake = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(handshake);
        writeVarInt(data, 0x00);
        writeVarInt(data, PROTOCOL_VERSION);
        byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
        writeVarInt(data, hostBytes.length);
        data.write(hostBytes);
        // writeShort keeps the low 16 bits, so ports above 32767, such as 25565, still go out as
        // the right two bytes.
        data.writeShort(port);
        writeVarInt(data, STATUS_STATE);
        // Each packet goes out as a VarInt length and then its body, and both packets are gathered
        // here so that one write sends them.
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(packets);
        writeVarInt(out, handshake.size());
        handshake.writeTo(out);
        // The status request has no fields, so its length of 1 covers only the id byte 0x00.
        writeVarInt(out, 1);
        writeVarInt(out, 0x00);
        socket.getOutputStream().write(packets.toByteArray());

        // The outer frame length is read and dropped, because the JSON string carries its own byte
        // count.
        readVarInt(in);
        int packetId = readVarInt(in);
        if (packetId != 0x00) {
            throw new IOException("Expected a status response, got packet " + packetId);
        }
        byte[] json = new byte[readVarInt(in)];
        in.readFully(json);

        JsonObject status = new JsonParser().parse(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject players = status.getAsJsonObject("players");
        JsonElement description = status.get("description");
        // Any JSON primitive counts as a plain string. An object or array is parsed as chat
        // components and turned into text with § colour codes.
        DescriptionType type = description.isJsonPrimitive() ? DescriptionType.STRING : DescriptionType.JSON;

        MCPingResponse response = new MCPingResponse();
        response.motd = type == DescriptionType.STRING ? description.getAsString()
                : BaseComponent.toLegacyText(ComponentSerializer.parse(description.toString()));
        response.onlinePlayers = players.get("online").getAsInt();
        response.maxPlayers = players.get("max").getAsInt();
        return response;
    }

    /**
     * Writes seven bits per byte, low bits first, with 0x80 set on every byte but the last. The
     * unsigned shift lets negative values end. For example, 300 gives 0xAC 0x02, and -1 gives four
     * 0xFF bytes followed by 0x0F.
     */
    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    /**
     * Reads at most five bytes, the most that 32 bits need. A fifth byte that still has 0x80 set
     * throws. For example, 0xAC 0x02 gives 0x2C | (2 << 7) = 300, and the end of the stream throws
     * EOFException.
     */
    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt too big");
    }
}
