package dalretia.libs.mcping.responses;

import javax.annotation.Nonnull;

import lombok.ToString;

/**
 * Represents a server's answer to a status ping.
 */
@ToString
public class MCPingResponse implements IPingResponse {
    /**
     * The server's message of the day, with its colour codes.
     */
    public String motd = "";
    /**
     * The number of online players.
     */
    public int onlinePlayers = -1;
    /**
     * The maximum number of players.
     */
    public int maxPlayers = -1;

    @Override
    @Nonnull
    public String getMotd() {
        return motd;
    }

    @Override
    public int getOnlinePlayers() {
        return onlinePlayers;
    }

    @Override
    public int getMaxPlayers() {
        return maxPlayers;
    }
}
