package net.beltaza.pointshop;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Each test gets a server folder of its own; the server is stopped after it. */
abstract class ServerTest {

    @TempDir
    Path folder;
    ShopServer server;

    @BeforeEach
    void createServer() {
        server = new ShopServer(folder);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }
}
