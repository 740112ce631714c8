/*
 * Starts one test server in a temporary folder with the plugin loaded, joins an op and a plain
 * player, and checks the plugin's written files, its command, help, reload, tab completion,
 * language files and refusals. Every test takes a mark from run and awaits only lines printed
 * after it, so output left by earlier tests cannot satisfy a later one. All tests share the one
 * server, so a test that edits a data file goes through withChange, which restores the file and
 * reloads afterwards.
 */
package dalretia.spigot.eternalmatching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin as the server starts it, and its commands, run by an op (Alice) and a plain player (Bob).
 */
class EternalMatchingTest {
    @TempDir
    static File folder;
    static TestServer server;

    @BeforeAll
    static void start() {
        // The plugin is read from target/classes, so the main classes must be built before these
        // tests run.
        server = new TestServer(folder);
        // The word op after the name makes Alice an op; Bob joins without it.
        server.run("join Alice op", "join Bob");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void enablingWritesItsFilesAndRegistersEm() {
        for (String file : new String[] {"config.yml", "gui.yml", "servers.yml", "room-item.yml", "Lang/en.yml",
                "Lang/zh-cn.yml"}) {
            assertTrue(new File(server.dataFolder, file).isFile(), file);
        }
        assertNotNull(server.server.getPluginManager().getPluginCommand("em"));
        assertEquals("eternalmatching", server.server.getPluginManager().getPluginCommand("em").getName());
    }

    @Test
    void helpIsShownToOpsOnly() {
        int mark = server.run("cmd Alice em", "cmd Bob em");
        // Both commands are dispatched before run returns; waiting for Alice's help line first
        // gives the output time to appear before Bob's silence is checked.
        server.await(mark, "[Alice] chat: &7- &b/em reload &7- Reload plugin configuration");
        assertTrue(server.since(mark).stream().noneMatch(line -> line.startsWith("[Bob]")), server.since(mark).toString());
    }

    @Test
    void reloadIsForOpsOnly() {
        int mark = server.run("cmd Alice em reload", "cmd Bob em reload");
        server.await(mark, "[Alice] chat: &aConfiguration reloaded successfully! Took: ");
        server.await(mark, "[Bob] chat: &cYou don't have permission to use this command!");
    }

    @Test
    void tabCompletesSubCommandsAndRooms() {
        // The partial last word is completed: r to the subcommands that start with it, ex to the
        // room name example.
        int mark = server.run("tab Alice em r", "tab Alice em autojoin ex");
        server.await(mark, "[Alice] tab: [reload, room]");
        server.await(mark, "[Alice] tab: [example]");
    }

    /** The example room with one server, on a port where nothing listens. */
    private static void writeClosedExampleRoom() throws IOException {
        // The port was bound and released at once, so pings to S1 are refused and autojoin finds
        // no server to send the player to.
        server.write("servers.yml", "rooms:\n  example:\n    s1:\n      name: S1\n      address: 127.0.0.1\n      port: "
                + TestServer.closedPort() + "\n");
    }

    @Test
    void languageZhCnGivesTheChineseMessages() throws IOException {
        writeClosedExampleRoom();
        server.withChange("config.yml", "Language: en", "Language: zh-cn", () -> {
            int mark = server.run("cmd Alice em autojoin example");
            server.await(mark, "[Alice] chat: &cexample 暂无可加入的服务器，请稍后再试。");
        });
    }

    @Test
    void languageFilesEditedInTheDataFolderAreRead() throws IOException {
        writeClosedExampleRoom();
        server.withChange("Lang/en.yml", "can take you right now", "has room for you now", () -> {
            int mark = server.run("cmd Alice em autojoin example");
            server.await(mark, "[Alice] chat: &cNo server of example has room for you now. Try again soon.");
        });
    }

    @Test
    void commandsRefuseWhatTheyCannotDo() {
        // Running autojoin from the console is what reaches the player-only refusal.
        int mark = server.run("cmd Alice em room", "cmd Alice em open nowhere", "console em autojoin example",
                "cmd Bob em open example");
        server.await(mark, "[Alice] chat: &cUsage: /em room <room name>");
        server.await(mark, "[Alice] chat: &cThe specified room does not exist!");
        server.await(mark, "[console] &cOnly players can execute this command!");
        server.await(mark, "[Bob] chat: &cYou don't have permission to use this command!");
    }
}
