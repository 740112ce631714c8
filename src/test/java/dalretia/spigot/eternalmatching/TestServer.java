package dalretia.spigot.eternalmatching;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bukkit.craftbukkit.v1_12_R1.CraftServer;

/**
 * The stand-in server in a folder of its own, with the plugin loaded from target/classes (plugin.yml, main class,
 * onEnable) as the server loads its jar, and driven through the server's console.
 */
final class TestServer implements AutoCloseable {
    final CraftServer server;
    final File dataFolder;

    TestServer(File folder, String... proxyServers) {
        server = new CraftServer(folder, Arrays.asList(proxyServers));
        // target/classes must already hold the compiled plugin and its plugin.yml, as a jar would.
        server.loadPlugin(new File("target/classes"));
        dataFolder = new File(folder, "plugins/EternalMatching");
    }

    /** Runs console lines; returns where their output starts. */
    int run(String... lines) {
        // Taken before the lines run, so everything they print lies at or after mark.
        int mark = server.getOutput().size();
        for (String line : lines) {
            // handle waits for the line on the main thread, so output printed right away is in
            // place when run returns; later output needs await.
            server.handle(line);
        }
        return mark;
    }

    List<String> since(int mark) {
        List<String> output = server.getOutput();
        return output.subList(mark, output.size());
    }

    /** The first line printed since mark that holds the text, waited for. */
    String await(int mark, String text) {
        // Up to 15 s, polling every 20 ms, for replies that come on later ticks or from other
        // threads.
        long deadline = System.currentTimeMillis() + 15000;
        do {
            for (String line : since(mark)) {
                if (line.contains(text)) {
                    return line;
                }
            }
            sleep();
        } while (System.currentTimeMillis() < deadline);
        // fail throws; the return only satisfies the compiler.
        return fail("Nothing printed holds \"" + text + "\":\n" + String.join("\n", since(mark)));
    }

    void write(String file, String text) throws IOException {
        Files.write(new File(dataFolder, file).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the check with a text of one file in the data folder changed and reloaded, then puts the file back. */
    void withChange(String file, String from, String to, Runnable check) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataFolder, file).toPath()), StandardCharsets.UTF_8);
        write(file, text.replace(from, to));
        try {
            run("console em reload");
            check.run();
        } finally {
            // In finally, so a failed check still restores the file and the reload for the tests
            // that follow.
            write(file, text);
            run("console em reload");
        }
    }

    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
