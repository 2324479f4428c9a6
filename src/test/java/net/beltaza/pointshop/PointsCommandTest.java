package net.beltaza.pointshop;

import static net.beltaza.pointshop.ShopServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /points: balances and the admin bookings. */
class PointsCommandTest extends ServerTest {

    @BeforeEach
    void start() {
        server.start();
        server.run("join Alice");
    }

    @Test
    void pointsShowsTheOwnBalanceAndTheAdminUsage() {
        String player = server.run("Alice: /points");
        assertHas(player, "[to Alice] [Points] You have 0 Points.");
        assertFalse(player.contains("Admin:"), player);
        assertHas(server.run("op Bob", "join Bob", "Bob: /points"),
                "[to Bob] [Points] You have 0 Points.", "[to Bob] [Points] Admin: /points give|take|set <player> <amount>");
        assertHas(server.run("points"), "[to console] [Points] Admin: /points give|take|set <player> <amount>");
    }

    @Test
    void pointsOfAnotherPlayerOnlineOrSaved() {
        server.run("points give Alice 50");
        assertHas(server.run("points alice"), "[to console] [Points] Alice has 50 Points.");
        assertHas(server.run("quit Alice", "points ALICE"), "[to console] [Points] Alice has 50 Points.");
        assertHas(server.run("points Zed"), "[to console] [Points] Nobody called Zed has an account here.");
        // Known by name from the first join on.
        assertHas(server.run("join Carol", "quit Carol", "points carol"), "[to console] [Points] Carol has 0 Points.");
        assertHas(server.run("join Bob", "Bob: /points Alice"), "[to Bob] [Points] You are not allowed to do that.");
    }

    @Test
    void giveTakeAndSetBookAmounts() {
        String given = server.run("points give Alice 1.5k") + server.ticks(1);
        assertHas(given, "[to console] [Points] Gave 1,500 Points to Alice, who now has 1,500.",
                "[to Alice] [Points] You received 1,500 Points and now have 1,500.");
        assertHas(server.run("points take Alice 1,50"), "Took 1 Points from Alice, who now has 1,499.");
        assertHas(server.run("points take Alice 5000"), "Took 5,000 Points from Alice, who now has 0.");
        assertHas(server.run("points set Alice 20", "points set Alice 0"), "Alice now has 20 Points.", "Alice now has 0 Points.");
        assertHas(server.run("points give Alice abc"), "[to console] [Points] abc is not an amount.");
        assertHas(server.run("points give Alice 0"), "0 is not an amount.");
        assertHas(server.run("points give Zed 5"), "Nobody called Zed has an account here.");
        assertHas(server.run("Alice: /points give Alice 5"), "[to Alice] [Points] You are not allowed to do that.");
    }

    @Test
    void amountsTakeSuffixesSeparatorsAndDecimalCommas() {
        assertEquals(1500, PointsCommand.parseAmount("1.5k"));
        assertEquals(1500, PointsCommand.parseAmount("1,500"));
        assertEquals(1, PointsCommand.parseAmount("1,50"));
        assertEquals(2_000_000_000_000L, PointsCommand.parseAmount("2T"));
        assertEquals(0, PointsCommand.parseAmount("0"));
        for (String wrong : List.of("abc", "-5", "1,5000", "1.5x", "", "99999999999999999999t")) {
            assertEquals(-1, PointsCommand.parseAmount(wrong), wrong);
        }
    }
}
