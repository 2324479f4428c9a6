package net.beltaza.pointshop;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Assertions;
import standin.ConsoleServer;

/** SKPointShop from the test classpath, inside the stand-in server on a folder of its own. */
final class ShopServer {

    final Path folder;
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private ConsoleServer server;

    ShopServer(Path folder) {
        this.folder = folder;
    }

    /** Starts the server, then runs the one tick after which the setup report is logged. */
    String start(String... standIns) {
        int from = printed.size();
        server = new ConsoleServer(folder.toFile(), printed::add);
        server.start(standIns);
        server.tick();
        return since(from);
    }

    /** Handles the console lines and returns what they printed. */
    String run(String... lines) {
        int from = printed.size();
        for (String line : lines) server.line(line);
        return since(from);
    }

    String ticks(int count) {
        int from = printed.size();
        server.ticks(count);
        return since(from);
    }

    void stop() {
        if (server != null) server.stop();
    }

    PointShopPlugin plugin() {
        return (PointShopPlugin) Bukkit.getPluginManager().getPlugin("SKPointShop");
    }

    /** A file under plugins/. */
    Path file(String path) {
        return folder.resolve("plugins").resolve(path);
    }

    void write(String path, String text) throws IOException {
        Files.createDirectories(file(path).getParent());
        Files.writeString(file(path), text);
    }

    String read(String path) throws IOException {
        return Files.readString(file(path));
    }

    /** Fails, showing the output, unless it holds every expected piece. */
    static void assertHas(String output, String... expected) {
        for (String piece : expected) Assertions.assertTrue(output.contains(piece), "missing: " + piece + "\n" + output);
    }

    private String since(int from) {
        return String.join("\n", printed.subList(from, printed.size()));
    }
}
