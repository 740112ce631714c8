package dalretia.libs.mcping.responses;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a response from a server ping.
 */
public interface IPingResponse {
    /**
     * Gets the address of the server.
     *
     * @return the address of the server.
     */
    @Nonnull
    default String getAddress() {
        // Returns a placeholder rather than null, so the @Nonnull contract holds when no address
        // is known.
        return "Unknown";
    }

    /**
     * Gets the port of the server.
     *
     * @return the port of the server.
     */
    default int getPort() {
        // -1 marks an unknown value for every numeric getter here; callers should test for it
        // before using the number.
        return -1;
    }

    /**
     * Gets the message of the server.
     *
     * @return the message of the server.
     */
    @Nonnull
    default String getMotd() {
        return "Unknown";
    }

    /**
     * Gets the favicon of the server.
     *
     * @return the favicon of the server.
     */
    @Nullable
    default String getFavicon() {
        // This is the only nullable getter; null means no favicon was reported.
        return null;
    }

    /**
     * Gets the server's ping time.
     *
     * @return the server's ping time.
     */
    default long getPing() {
        return -1;
    }

    /**
     * Gets the number of online players on the server.
     *
     * @return the number of online players on the server.
     */
    default int getOnlinePlayers() {
        return -1;
    }

    /**
     * Gets the maximum number of players the server can support.
     *
     * @return the maximum number of players the server can support.
     */
    default int getMaxPlayers() {
        return -1;
    }

    /**
     * Gets the version of the server.
     *
     * @return the version of the server.
     */
    @Nonnull
    default String getVersionName() {
        return "Unknown";
    }

    /**
     * Gets the protocol version of the server.
     *
     * @return the protocol version of the server.
     */
    default int getProtocolId() {
        return -1;
    }

    /**
     * Gets a sample of online players on the server.
     *
     * @return a sample of online players on the server.
     */
    @Nonnull
    default List<String> getSample() {
        // The list returned by Collections.emptyList() is immutable, so callers must copy it
        // before adding names.
        return Collections.emptyList();
    }
}
