/*
 * Mutable holder of one server's ping result: whether it answered, its motd, its player counts and
 * when it was last updated. Fields start as false, empty, 0, 0 and 0, so a status never set reads
 * as offline.
 */
package dalretia.spigot.eternalmatching.gui.model;

public class ServerStatus {
    private boolean online;
    private String motd = "";
    private int onlinePlayers;
    private int maxPlayers;
    private long lastUpdated;

    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public String getMotd() { return motd; }
    public void setMotd(String motd) { this.motd = motd; }
    public int getOnlinePlayers() { return onlinePlayers; }
    public void setOnlinePlayers(int onlinePlayers) { this.onlinePlayers = onlinePlayers; }
    public int getMaxPlayers() { return maxPlayers; }
    public void setMaxPlayers(int maxPlayers) { this.maxPlayers = maxPlayers; }
    public long getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(long lastUpdated) { this.lastUpdated = lastUpdated; }
}
