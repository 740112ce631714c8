/*
 * Runs menu, connection and auto-join tests against three status responders that answer with fixed
 * MOTDs and player counts, through a test server whose proxy knows only arena-b. servers.yml is
 * written once with four rooms: arena mixes two online servers, a full one (5 of 5) and a closed
 * one; closed has no server that can take a player; skipping starts with a closed server; big
 * holds 29 closed servers for paging. Each test joins a player of its own, so open menus and
 * cursors never carry over, and config edits go through withChange.
 */
package dalretia.spigot.eternalmatching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StatusResponder;

/**
 * The menus, the connection and auto-join, each run by a player of its own against status responders; the proxy
 * knows arena-b only.
 */
class RoomJobsTest {
    @TempDir
    static File folder;
    static TestServer server;
    static StatusResponder arenaA;
    static StatusResponder arenaB;
    static StatusResponder arenaC;

    private static String server(String id, String name, int port, int expectedPlayers) {
        return "    " + id + ":\n      name: " + name + "\n      address: 127.0.0.1\n      port: " + port
                + "\n      expected-players: " + expectedPlayers + "\n";
    }

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets each responder take a free port, read back with getPort; false makes it
        // answer the modern ping, as in ServerPingerTest.
        arenaA = new StatusResponder(0, "Arena One", 3, 20, false);
        arenaB = new StatusResponder(0, "Arena Two", 1, 20, false);
        arenaC = new StatusResponder(0, "Arena Three", 5, 5, false);
        server = new TestServer(folder, "arena-b");
        int closed = TestServer.closedPort();
        StringBuilder servers = new StringBuilder("rooms:\n  arena:\n    displayname: \"&6Arena\"\n")
                .append(server("arena-a", "Arena A", arenaA.getPort(), 20))
                .append(server("arena-b", "Arena B", arenaB.getPort(), 20))
                .append(server("arena-c", "Arena C", arenaC.getPort(), 5))
                .append(server("arena-d", "Arena D", closed, 20))
                .append("  closed:\n")
                .append(server("arena-c", "Arena C", arenaC.getPort(), 5))
                .append(server("arena-d", "Arena D", closed, 20))
                .append("  skipping:\n")
                .append(server("arena-0", "Arena 0", closed, 20))
                .append(server("arena-b", "Arena B", arenaB.getPort(), 20))
                .append("  big:\n");
        // i runs from 10 to 38, giving 29 servers; 28 fill the first page, so Big 38 lands alone
        // on page 2.
        for (int i = 10; i < 39; i++) {
            servers.append(server("big-" + i, "Big " + i, closed, 0));
        }
        server.write("servers.yml", servers.toString());
    }

    @AfterAll
    static void stop() throws IOException {
        server.close();
        arenaA.close();
        arenaB.close();
        arenaC.close();
    }

    @Test
    void roomMenuShowsOnlineFullAndOfflineServers() {
        int mark = server.run("join Ann op", "cmd Ann em room arena");
        server.await(mark, "[Ann] opens \"&8arena &7| &fPage 1/1\" (54 slots)");
        // Arena A answers 3 of 20 players, which the lore repeats, and sits on the first server
        // slot, 10.
        server.await(mark, "slot 10: EMERALD_BLOCK:0 \"&fArena A &7(&aOnline)\" lore [&7ID: &f#arena-a, &7Address: &f127.0.0.1:"
                + arenaA.getPort() + ", &7Status: &aOnline, &7Player Limit: &f20, &7Players: &f3&7/&f20, "
                + "&7Description: &f&fArena One, , &aClick to join!] enchanted (enchants hidden)");
        // Arena C answers 5 of 5, so it is shown as unavailable, while the closed Arena D is
        // offline.
        server.await(mark, "slot 12: REDSTONE_BLOCK:0 \"&fArena C &7(&cUnavailable)\"");
        server.await(mark, "slot 13: REDSTONE_BLOCK:0 \"&fArena D &7(&cOffline)\"");
        server.await(mark, "slot 49: COMPASS:0 \"&aRefresh\"");
    }

    @Test
    void roomMenuPagesThroughMoreServersThanAPageHolds() {
        int mark = server.run("join Ben op", "cmd Ben em room big");
        // 28 servers fit between slots 10 and 43, so Big 37, the 28th, is the last on page 1.
        server.await(mark, "[Ben]   slot 43: REDSTONE_BLOCK:0 \"&fBig 37 &7(&cOffline)\"");
        server.await(mark, "[Ben]   slot 52: ARROW:0 \"&eNext page\"");
        mark = server.run("click Ben 52");
        server.await(mark, "[Ben] opens \"&8big &7| &fPage 2/2\"");
        server.await(mark, "[Ben]   slot 10: REDSTONE_BLOCK:0 \"&fBig 38 &7(&cOffline)\"");
        server.await(mark, "[Ben]   slot 46: ARROW:0 \"&ePrevious page\"");
    }

    @Test
    void clickingAnOnlineServerConnectsThroughTheProxyAndShowsTheFailureWhenNoTransferFollows() {
        // arena-a is online but the proxy does not know it, so the Connect is sent and printed yet
        // no transfer follows, and the failure title is expected.
        int mark = server.run("join Cid op", "cmd Cid em room arena");
        server.await(mark, "[Cid] opens");
        mark = server.run("click Cid 10");
        server.await(mark, "[Cid] chat: &aConnecting to &fArena A&a...");
        server.await(mark, "[Cid] sound: BLOCK_WOOD_BREAK");
        server.await(mark, "[Cid] title: &bLoading | &7Please wait...");
        server.await(mark, "[proxy] Cid on BungeeCord: Connect arena-a");
        server.await(mark, "[Cid] title: &cConnection Failed | &fCould not connect to arena-a");
        server.await(mark, "[Cid] sound: ENTITY_VILLAGER_NO");
    }

    @Test
    void clickingAnOfflineServerIsRefused() {
        int mark = server.run("join Dee op", "cmd Dee em room arena");
        server.await(mark, "[Dee] opens");
        mark = server.run("click Dee 13");
        server.await(mark, "[Dee] chat: &cThe server &fArena D &cis not available.");
    }

    @Test
    void skippingFailedServersLeavesEachServerOnTheSlotThatItsClickReads() throws IOException {
        // With skipping on, Arena B, second in its room, is expected on slot 11, and a click on
        // that slot must send Connect arena-b.
        server.withChange("config.yml", "skip-failed-servers: false", "skip-failed-servers: true", () -> {
            int mark = server.run("join Eve op", "cmd Eve em room skipping");
            server.await(mark, "[Eve]   slot 11: EMERALD_BLOCK:0 \"&fArena B &7(&aOnline)\"");
            mark = server.run("click Eve 11");
            server.await(mark, "[proxy] Eve on BungeeCord: Connect arena-b");
        });
    }

    @Test
    void clicksInThePlayersOwnInventoryDoNothingInTheMenus() throws InterruptedException {
        // Own slots 10, 11 and 5 are filled so that clicks below the menus land on real items.
        int mark = server.run("join Lou op", "give Lou 10 COMPASS &eLobby", "give Lou 11 COMPASS &eLobby",
                "give Lou 5 STONE", "cmd Lou em open arena");
        server.await(mark, "[Lou] opens \"&8&6Arena");
        // own slot 11 lies under the main menu's server list
        mark = server.run("click Lou 38", "inv Lou");
        // Raw slot 38 is own slot 11 (38 minus the 27 menu slots); the menu still being open shows
        // the click did nothing.
        server.await(mark, "[Lou] has \"&8&6Arena");
        mark = server.run("click Lou 13");
        server.await(mark, "[Lou] opens \"&8Game modes");
        // the stone (own slot 5) is not picked up, so it cannot be put into an empty slot of the menu
        mark = server.run("click Lou 32", "click Lou 0", "click Lou 38", "inv Lou");
        // Raw 32 is own slot 5 below this menu and raw 0 an empty menu slot; the stone staying in
        // own slot 5 shows it was never picked up.
        server.await(mark, "[Lou] has \"&8Game modes");
        server.await(mark, "[Lou]   own slot 5: STONE:0");
        mark = server.run("cmd Lou em room arena");
        server.await(mark, "[Lou] opens \"&8arena");
        // own slot 10 lies under Arena A
        mark = server.run("click Lou 64");
        // An absence cannot be awaited, so the test waits 1.5 seconds before checking that no
        // Connecting line was printed; raw 64 is own slot 10 below the 54-slot room menu.
        Thread.sleep(1500);
        assertTrue(server.since(mark).stream().noneMatch(line -> line.contains("Connecting")), server.since(mark).toString());
    }

    @Test
    void autojoinSendsThePlayerToTheEmptiestOnlineServer() {
        // Arena A has 3 of 20, Arena B 1 of 20, Arena C is full and Arena D closed, so Arena B is
        // the emptiest; the proxy knows it, so the player leaves.
        int mark = server.run("join Gus op", "cmd Gus em autojoin arena");
        server.await(mark, "[Gus] chat: &aFound a server for you: &fArena B");
        server.await(mark, "[proxy] Gus on BungeeCord: Connect arena-b");
        server.await(mark, "[Gus] left the server");
    }

    @Test
    void autojoinSaysSoWhenNoServerIsAvailable() {
        int mark = server.run("join Hal op", "cmd Hal em autojoin closed");
        // In room closed, Arena C is full and Arena D is closed, leaving no server.
        server.await(mark, "[Hal] chat: &cNo server of closed can take you right now. Try again soon.");
    }

    @Test
    void velocityProxyTypeSendsOnItsChannel() throws IOException {
        server.withChange("config.yml", "type: bungeecord", "type: velocity", () -> {
            int mark = server.run("join Ida op", "cmd Ida em autojoin arena");
            server.await(mark, "[proxy] Ida on velocity:main: Connect arena-b");
        });
    }

    @Test
    void mainMenuFillsItsPlaceholdersAndOpensTheRoomMenu() {
        int mark = server.run("join Jon op", "cmd Jon em open arena");
        server.await(mark, "[Jon] opens \"&8&6Arena &7| &f4 playing\" (27 slots)");
        // SKULL_ITEM with data 3 is the player head in 1.12.
        server.await(mark, "[Jon]   slot 4: SKULL_ITEM:3 \"&eJon\" head of Jon lore [&7Room: &f&6Arena]");
        server.await(mark, "[Jon]   slot 11: COMPASS:0 \"&aServer list\" lore [&7Pick a server of &6Arena, &7Playing: &f4] "
                + "enchanted (enchants hidden)");
        mark = server.run("click Jon 11");
        server.await(mark, "[Jon] opens \"&8arena &7| &fPage 1/1\"");
    }

    @Test
    void selectMenuGlassChangesColourEverySecond() {
        int mark = server.run("join Kim op", "cmd Kim em open arena");
        server.await(mark, "[Kim] opens \"&8&6Arena");
        mark = server.run("click Kim 13");
        server.await(mark, "[Kim] opens \"&8Game modes &7| &f&6Arena\"");
        ItemStack first = server.server.getPlayer("Kim").getOpenInventory().getTopInventory().getItem(9);
        assertEquals(Material.STAINED_GLASS_PANE, first.getType());
        long deadline = System.currentTimeMillis() + 2000;
        ItemStack now = first;
        // The pane's colour is its data value, so the loop polls every 20 ms, for at most 2
        // seconds, until the durability differs.
        while (now.getDurability() == first.getDurability() && System.currentTimeMillis() < deadline) {
            TestServer.sleep();
            now = server.server.getPlayer("Kim").getOpenInventory().getTopInventory().getItem(9);
        }
        assertNotEquals(first.getDurability(), now.getDurability());
    }
}
