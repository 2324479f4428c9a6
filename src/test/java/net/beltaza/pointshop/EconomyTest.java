package net.beltaza.pointshop;

import static net.beltaza.pointshop.ShopServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** Earning, another plugin's currency and the placeholders. */
class EconomyTest extends ServerTest {

    @Test
    void eachRoundPaysOnlinePlayersAndAwayPlayersTheAfkAmount() throws Exception {
        server.write("SKPointShop/settings.yml", "earning:\n  interval-seconds: 5\n  amount: 3\nafk:\n  amount: 1\n");
        server.start();
        server.run("join Alice");
        assertHas(server.ticks(101), "[to Alice] [Points] +3 Points for playing - you now have 3.",
                "[action bar Alice] +3 Points | 3");

        silence("Alice");
        assertHas(server.ticks(100), "You are away - you earn less Points until you are back.", "you now have 4.");

        server.run("move Alice 0.5 64 0.5 90 0");
        assertHas(server.ticks(100), "Welcome back - you earn Points again.", "you now have 7.");
    }

    @Test
    void withoutCountLookingOnlyAMoveToAnotherBlockBringsAnAwayPlayerBack() throws Exception {
        server.write("SKPointShop/settings.yml", "earning:\n  interval-seconds: 5\nafk:\n  count-looking: false\n");
        server.start();
        server.run("join Alice");
        silence("Alice");
        assertHas(server.ticks(100), "You are away");
        server.run("move Alice 0.9 64.5 0.1 90 30");
        assertFalse(server.ticks(100).contains("Welcome back"));
        server.run("move Alice 1.5 64 0.5");
        assertHas(server.ticks(100), "Welcome back - you earn Points again.");
    }

    /** Five minutes of silence, without waiting for them. */
    private void silence(String name) throws Exception {
        Field lastActive = Activity.class.getDeclaredField("lastActive");
        lastActive.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<UUID, Long> times = (Map<UUID, Long>) lastActive.get(server.plugin().activity());
        times.put(Bukkit.getPlayerExact(name).getUniqueId(), 0L);
    }

    @Test
    void anotherPluginsCurrencyIsChargedThereNotHere() throws Exception {
        server.write("SKPointShop/settings.yml", "currency:\n  name: Coins\n"
                + "  balance-placeholder: '%playerpoints_points%'\n"
                + "  cost-commands: ['playerpoints:points take %player% %price%']\n");
        server.start("PlaceholderAPI", "PlayerPoints");
        server.run("join Alice", "points give Alice 250", "Alice: /pointshop items");
        assertHas(server.run("click Alice 10"), "[to console] [PlayerPoints] Took 100 points from Alice. Balance: 150",
                "[to Alice] [Points] You bought Diamond for 100 Coins.");
        assertHas(server.run("show Alice"), "inventory: DIAMOND x1");
        assertHas(server.run("papi parse Alice %skpointshop_points%/%playerpoints_points%"), "[to console] 0/150");
        assertHas(server.run("click Alice 12"), "[to Alice] [Points] You need 50 more Coins for Golden apples.");
        assertHas(server.run("skpointshop:points give Alice 5"), "Coins belong to another plugin - use that plugin's commands.");

        server.write("SKPointShop/settings.yml", "currency:\n  name: Coins\n  balance-placeholder: ''\n"
                + "  cost-commands: ['playerpoints:points take %player% %price%']\n");
        server.run("pointshop reload", "Alice: /pointshop items");
        assertHas(server.run("click Alice 10"), "[to Alice] [Points] Coins cannot be read right now - Diamond was not bought.");
        assertHas(server.run("papi parse Alice %playerpoints_points%"), "[to console] 150");
    }

    @Test
    void placeholdersAndTheLeaderboard() throws Exception {
        server.write("SKPointShop/settings.yml", "leaderboard:\n  refresh-seconds: 10\n");
        server.start("PlaceholderAPI");
        server.run("join Alice", "join bob", "join Carol", "points give Alice 1500", "points give bob 300", "points give Carol 300");
        server.ticks(200);
        assertHas(server.run("papi parse Alice %skpointshop_points% %skpointshop_points_formatted% "
                + "%skpointshop_points_short% %skpointshop_position% %skpointshop_currency%"), "[to console] 1500 1,500 1.5k 1 Points");
        // Equal points go by name in any case; past the end is empty, an unknown field stays as it is.
        assertHas(server.run("papi parse Carol %skpointshop_top_2_name%:%skpointshop_top_3_name%:%skpointshop_top_3_value%:"
                        + "%skpointshop_top_4_name%:%skpointshop_top_1_x%:%skpointshop_position%"),
                "[to console] bob:Carol:300::%skpointshop_top_1_x%:3");
    }
}
