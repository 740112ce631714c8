/*
 * Immutable description of one configured server to ping: its identity, display name, address and
 * port, plus the MOTD text and player count it is expected to report.
 */
package dalretia.spigot.eternalmatching.gui.model;

public class ServerInfo {
    private final String id;
    private final String name;
    private final String address;
    private final int port;
    private final String expectedMotd;
    private final int expectedPlayers;

    public ServerInfo(String id, String name, String address, int port, String expectedMotd, int expectedPlayers) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.port = port;
        // A null expected MOTD is stored as an empty string, so readers can test it with isEmpty
        // without a null check.
        this.expectedMotd = expectedMotd != null ? expectedMotd : "";
        this.expectedPlayers = expectedPlayers;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public int getPort() { return port; }
    public String getExpectedMotd() { return expectedMotd; }
    public int getExpectedPlayers() { return expectedPlayers; }
}
