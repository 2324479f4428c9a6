/*
 * Checks what SKPointShop does when it starts: writing the bundled files, merging settings,
 * keeping data across a restart, and importing old data. Each test writes files under plugins/
 * before or between server starts, then reads the log, the console output or the files on disk.
 * When a file cannot be parsed, the tests check that it is left byte for byte as it was and that
 * the plugin either refuses to enable or keeps its last loaded settings.
 */
package net.beltaza.pointshop;

import static net.beltaza.pointshop.ShopServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.PermissionDefault;
import org.junit.jupiter.api.Test;

/** Enabling, the saved data over a restart and the one-time imports. */
class StartupTest extends ServerTest {

    @Test
    void enablesOnANewServerFolder() {
        assertHas(server.start("PlaceholderAPI", "LuckPerms"),
                "[SKPointShop] INFO PlaceholderAPI hooked: %skpointshop_points% and friends are available.",
                "[SKPointShop] INFO SKPointShop v1.0.0 enabled.",
                "[SKPointShop] INFO Category 'keys' stays hidden until ExcellentCrates is installed (requires: in categories/keys.yml).");
        for (String file : new String[] {"settings.yml", "categories/chatcolors.yml", "categories/tags.yml",
                "categories/items.yml", "categories/ranks.yml", "categories/keys.yml"}) {
            assertTrue(Files.isRegularFile(server.file("SKPointShop/" + file)), file);
        }
        // PermissionDefault.FALSE means nobody holds chatcolor.red by default, operators included,
        // so it has to be bought.
        assertEquals(PermissionDefault.FALSE, Bukkit.getPluginManager().getPermission("chatcolor.red").getDefault());
    }

    @Test
    void settingsGetTheMissingKeysButNoReturnButtonsOfTheOwner() throws Exception {
        server.write("SKPointShop/settings.yml", "prefix: '>> '\nreturns:\n  hub:\n    slot: 0\n    command: hub\n");
        server.start();
        YamlConfiguration settings = YamlConfiguration.loadConfiguration(server.file("SKPointShop/settings.yml").toFile());
        assertEquals(">> ", settings.getString("prefix"));
        // The default of 0 passed here proves that 60 was really written into the file.
        assertEquals(60, settings.getInt("earning.interval-seconds", 0));
        assertEquals("hub", settings.getString("returns.hub.command"));
        // The bundled return button is not added when the owner already defines returns.
        assertFalse(settings.contains("returns.menu"));
        assertHas(server.run("points"), "[to console] >> Admin: /points");
    }

    @Test
    void balancesSalesAndUnreadableRecordsSurviveARestart() throws Exception {
        // This record cannot be read as an account, and the tests check that it survives being
        // saved.
        server.write("SKPointShop/data/points.yml", "hand-edit:\n  name: Nobody\n  points: '5'\n");
        server.start();
        // Buying the diamond for 100 out of 500 leaves the 400 checked after the restart.
        server.run("join Alice", "points give Alice 500", "Alice: /pointshop items", "click Alice 10");
        server.stop();

        // Alice is the one readable account and hand-edit the one unreadable one.
        assertHas(server.start(), "Loaded 1 point accounts (1 unreadable - kept untouched, not deleted).");
        assertHas(server.run("points Alice"), "Alice has 400 Points.");
        assertHas(server.run("join Alice", "Alice: /pointshop items", "show Alice"), "\"Sold: 1\"");
        server.stop();
        // The save on stop still writes out the record it could not read.
        assertHas(server.read("SKPointShop/data/points.yml"), "hand-edit:");
    }

    @Test
    void aDataFileThatDoesNotParseStopsTheStartAndStaysAsItWas() throws Exception {
        // The unclosed flow list at the end makes the YAML fail to parse.
        String broken = "hand-edit:\n  name: Nobody\n  points: '5'\noops: [unclosed\n";
        server.write("SKPointShop/data/points.yml", broken);
        assertHas(server.start(), "[SKPointShop] SEVERE Startup failed");
        assertFalse(server.plugin().isEnabled());
        // Activity after the failed start must not cause a save that overwrites the file.
        server.run("join Carol");
        server.stop();
        assertEquals(broken, server.read("SKPointShop/data/points.yml"));
    }

    @Test
    void settingsThatDoNotParseAreNeitherMergedNorSavedAndTheLoadedOnesStay() throws Exception {
        server.write("SKPointShop/settings.yml", "prefix: '>> '\n");
        server.start();
        String broken = "prefix: '<< '\noops: [unclosed\n";
        server.write("SKPointShop/settings.yml", broken);
        // On reload the broken file is reported and ignored, so the earlier ">> " prefix stays in
        // use.
        assertHas(server.run("pointshop reload", "points"), "[SKPointShop] WARNING Could not read settings.yml",
                "[to console] >> Admin: /points");
        server.stop();
        // At startup, unlike a broken data file, a broken settings file does not stop the plugin
        // from enabling.
        assertHas(server.start(), "[SKPointShop] WARNING Could not read settings.yml", "SKPointShop v1.0.0 enabled.");
        assertEquals(broken, server.read("SKPointShop/settings.yml"));
    }

    @Test
    void oldBalancesAndSalesCountersAreImportedOnce() throws Exception {
        UUID old = UUID.randomUUID();
        // Only the UUID key is taken over; "not-a-player" is skipped, hence 1 balance.
        server.write("SKCore/data/players.yml", old + ":\n  name: Oldtimer\n  points: 1234\n"
                + "not-a-player:\n  name: Stranger\n  points: 5\n");
        server.write("SKPointShop/data/purchases.yml", "items:\n  diamond: 7\n");
        assertHas(server.start(), "Took 1 point balances over from the SKCore player database.",
                "Took the sales counters of 1 categories over from data/purchases.yml.");
        // Balances print with a thousands separator, as in 1,234.
        assertHas(server.run("points Oldtimer", "points Stranger"), "Oldtimer has 1,234 Points.", "Nobody called Stranger");
        assertHas(server.run("join Alice", "Alice: /pointshop items", "show Alice"), "\"Sold: 7\"");
        // Renaming the file to .migrated keeps it from being read again.
        assertTrue(Files.exists(server.file("SKPointShop/data/purchases.yml.migrated")));
        server.stop();

        // The markers keep both imports from running again.
        server.write("SKCore/data/players.yml", UUID.randomUUID() + ":\n  name: Newcomer\n  points: 9\n");
        // If this file were imported again, Sold would show 99 instead of 7.
        server.write("SKPointShop/data/purchases.yml", "items:\n  diamond: 99\n");
        server.start();
        assertHas(server.run("points Newcomer"), "Nobody called Newcomer");
        assertHas(server.run("join Alice", "Alice: /pointshop items", "show Alice"), "\"Sold: 7\"");
    }
}
