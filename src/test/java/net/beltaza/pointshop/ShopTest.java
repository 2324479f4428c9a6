/*
 * Drives SKPointShop end to end through the console of the server that ServerTest gives each test.
 * A line such as "Alice: /pointshop" runs a command as that player, "click Alice 18" clicks a menu
 * slot, and "show Alice" prints the open menu and the inventory. Each run returns only what its
 * own lines printed, and assertHas searches that text. The private start below boots the server,
 * adds the extra test category and has Alice join, so every test begins the same way.
 */
package net.beltaza.pointshop;

import static net.beltaza.pointshop.ShopServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** /pointshop, its menus and buying with the plugin's own points. */
class ShopTest extends ServerTest {

    /** A category beside the bundled ones, with the cases those do not have. */
    private static final String TEST_CATEGORY = """
            button: {slot: 0, material: CHEST, name: Test}
            menu: {title: Test, rows: 1, back-slot: 8}
            status: {"on": "&aOn"}
            entry-lore: {"on": ["%status%"]}
            entries:
              kit: {slot: 0, price: 10, items: ["ENDER_PEARL 600"], commands: ["points give %player% 1"]}
              broken: {slot: 1, price: 10, permission: test.broken, items: ["DIAMOND 1"], commands: ["nosuchcommand %player%"]}
              perk: {slot: 2, price: 10, permission: test.perk, owned-commands: ["points"]}
              toggle: {slot: 3, state: "on", owned-commands: ["points"]}
            """;

    /**
     * categories/test.yml is written after startup, so only the reload makes the server read it;
     * Alice joins afterwards so that she is online for the player lines.
     */
    private void start(String... standIns) throws Exception {
        server.start(standIns);
        server.write("SKPointShop/categories/test.yml", TEST_CATEGORY);
        server.run("pointshop reload", "join Alice");
    }

    @Test
    void pointshopOpensTheMainMenuACategoryOrTheReturnButton() throws Exception {
        start("LuckPerms");
        String main = server.run("Alice: /pointshop", "show Alice");
        // The title shows 0 Points because Alice has not been given any yet.
        assertHas(main, "[menu Alice] opened \"Point Shop | 0 Points\" (27 slots)",
                "slot 10: RED_DYE x1 \"Chat colours\" lore [\"Write in colour\", \"\", \"Click to open\"]",
                "slot 15: GOLD_INGOT x1 \"Ranks\"");
        // The keys category stays hidden without ExcellentCrates, and a plain /pointshop puts no
        // return button in slot 18.
        assertFalse(main.contains("Crate keys") || main.contains("slot 18"), main);
        assertHas(server.run("Alice: /shop items"), "opened \"Items | 0 Points\"");
        // A hidden category asked for by name falls back to the main menu.
        assertHas(server.run("Alice: /shop keys"), "opened \"Point Shop | 0 Points\"");

        // The extra argument names a return button from settings.yml, which is drawn in slot 18.
        assertHas(server.run("Alice: /pointshop return menu", "show Alice"),
                "slot 18: RED_STAINED_GLASS_PANE x1 \"BACK\" lore [\"Back to the server menu\"]");
        // The return button closes the menu and runs its command (no /menu on this server) as the player.
        assertHas(server.run("click Alice 18"), "[menu Alice] closed", "[to Alice] Unknown command");
    }

    @Test
    void reloadIsForAdminsAndTheMenuForPlayers() throws Exception {
        start("LuckPerms");
        Files.delete(server.file("SKPointShop/categories/tags.yml"));
        // The test category plus chatcolors, items, ranks and keys make 5 once tags.yml is gone;
        // keys is hidden, which leaves 4 visible.
        assertHas(server.run("pointshop reload"), "[to console] [Points] Reloaded 5 categories, 4 of them visible.");
        assertHas(server.run("Alice: /pointshop reload"), "[to Alice] [Points] You are not allowed to do that.");
        // The console has no menu to open, so the bare command is refused rather than run.
        assertHas(server.run("pointshop"), "[to console] [Points] Only players can open the shop.");
    }

    @Test
    void tabCompletesCategoriesSubcommandsAndPlayers() throws Exception {
        start("LuckPerms");
        // Alice completes category names but not reload, which the console gets for the prefix r
        // on the next line.
        assertHas(server.run("tab Alice pointshop "), "[tab] test, chatcolors, tags, items, ranks");
        assertHas(server.run("tab console shop r"), "[tab] ranks, reload");
        assertHas(server.run("tab console points "), "[tab] give, take, set, Alice");
        assertHas(server.run("tab console points take a"), "[tab] Alice");
        // A player without admin rights gets no completions for /points.
        assertHas(server.run("tab Alice points "), "[tab] (none)");
    }

    @Test
    void categoryMenuShowsEachEntrysStatusAndLeadsBack() throws Exception {
        start("LuckPerms");
        server.run("points give Alice 150");
        // With 150 points, Diamond at 100 is affordable, while Golden apples at 200 show "Missing:
        // 50", since 200 - 150 = 50.
        assertHas(server.run("Alice: /pointshop items", "show Alice"),
                "slot 10: DIAMOND x1 \"Diamond\" lore [\"One diamond\", \"\", \"Price: 100 Points\", \"Sold: 0\", \"\", \"Click to buy\"]",
                "slot 12: GOLDEN_APPLE x1 \"Golden apples\" lore [\"Four golden apples\", \"\", \"Price: 200 Points\", "
                        + "\"Missing: 50 Points\", \"Sold: 0\", \"\", \"You cannot afford this yet\"]",
                "slot 18: RED_STAINED_GLASS_PANE x1 \"BACK\" lore [\"Back to the main menu\"]");
        assertHas(server.run("Alice: /pointshop chatcolors", "show Alice"),
                "slot 4: BOOK x1 \"How chat colours work\" lore [\"Buy a colour once, then click it\", \"to write in it.\"]",
                "slot 15: BARRIER x1 \"No colour\" lore [\"Back to plain chat\", \"\", \"Click to reset\"]");
        // The entry has no name, so its key is shown; its state "on" maps through status to
        // "&aOn", which prints as "On" in the lore.
        assertHas(server.run("Alice: /pointshop test", "show Alice"), "slot 3: PAPER x1 \"toggle\" lore [\"On\"]");
        // Slot 8 is the category's back-slot from TEST_CATEGORY.
        assertHas(server.run("click Alice 8"), "opened \"Point Shop | 150 Points\"");
    }

    @Test
    void buyingTakesPointsGivesItemsRunsCommandsAndCounts() throws Exception {
        // Runs without LuckPerms, so only item and command delivery are covered. The balance goes
        // 200 - 150 = 50 after the pearls, then 50 - 10 + 1 = 41 after the kit, whose command
        // gives one point back.
        start();
        server.run("points give Alice 200", "Alice: /pointshop items");
        assertHas(server.run("click Alice 14"), "[to Alice] [Points] You bought Ender pearls for 150 Points.",
                "[sound Alice] entity.player.levelup 1.0 1.2", "[menu Alice] title \"Items | 50 Points\"");
        assertHas(server.run("show Alice"), "\"Sold: 1\"", "inventory: ENDER_PEARL x16");
        // Diamond costs 100 and Alice has 50, hence "50 more".
        assertHas(server.run("click Alice 10"), "[to Alice] [Points] You need 50 more Points for Diamond.",
                "[sound Alice] entity.villager.no");

        // 600 pearls: stacks of 16 fill the 35 free slots (560), the other 40 drop at the player's feet.
        assertHas(server.run("Alice: /pointshop test", "click Alice 0"),
                "[dropped Alice] ENDER_PEARL x16\n[dropped Alice] ENDER_PEARL x16\n[dropped Alice] ENDER_PEARL x8\n",
                "[to console] [Points] Gave 1 Points to Alice, who now has 41.");
    }

    @Test
    void permissionEntriesAreGrantedThroughLuckPermsThenOwned() throws Exception {
        start("LuckPerms");
        // The vip group has to exist in LuckPerms before the rank can be granted.
        server.run("points give Alice 6000", "lp creategroup vip", "Alice: /pointshop chatcolors");
        assertHas(server.run("click Alice 11"), "[to console] [LP] Set chatcolor.red to true for Alice.",
                "[to Alice] [Points] You bought Red for 500 Points.");
        assertHas(server.run("show Alice"), "slot 11: RED_DYE x1 \"Red\" lore [\"Your messages in red\", \"\", \"Owned\"]");
        assertHas(server.run("Alice: /pointshop ranks", "click Alice 11"), "[to console] [LP] Set group.vip to true for Alice.");
        assertHas(server.run("click Alice 11"), "[to Alice] [Points] You already own VIP.");
        // 6000 - 500 for Red - 5000 for VIP leaves the 500 shown here.
        assertHas(server.run("Alice: /points"), "You have 500 Points.");
    }

    @Test
    void deliveryThatCannotWorkChargesNothingOrRefunds() throws Exception {
        start("LuckPerms");
        server.run("points give Alice 100", "Alice: /pointshop test");
        // The entry's permission is granted but its command fails, so the 10 points are refunded
        // and the diamond is not kept.
        assertHas(server.run("click Alice 1"),
                "WARNING The command behind 'test/broken' failed: 'nosuchcommand Alice' - 10 points went back to Alice.",
                "[to Alice] [Points] broken could not be delivered - you keep your Points.");
        assertFalse(server.run("show Alice").contains("inventory: DIAMOND"), "refunded, yet the items stayed");
        // The LuckPerms commands address Alice by her UUID, so the expected text has to be built
        // from it.
        String uuid = server.plugin().lookup("Alice").uuid().toString();
        // A missing group is found before any points are taken.
        assertHas(server.run("Alice: /pointshop ranks", "click Alice 15"),
                "LuckPerms has no group 'mvp' for 'lp user " + uuid + " parent add mvp'", "Nothing was charged.",
                "[to Alice] [Points] MVP could not be delivered - you keep your Points.");
        // After both failed deliveries the balance is still the 100 given at the start.
        assertHas(server.run("Alice: /points"), "You have 100 Points.");

        server.stop();
        // Restarts without LuckPerms, so a permission entry is refused before charging; Alice must
        // join again after the restart.
        server.start();
        assertHas(server.run("join Alice", "Alice: /pointshop test", "click Alice 2"),
                "LuckPerms is not running, but 'lp user " + uuid + " permission set test.perk true' needs it");
        assertHas(server.run("Alice: /points"), "You have 100 Points.");
    }

    @Test
    void ownedEntriesAndStateButtonsRunTheirCommandsAsThePlayer() throws Exception {
        start("LuckPerms");
        server.run("points give Alice 100", "Alice: /pointshop test", "click Alice 2");
        // The first click bought the perk for 10, leaving 90; clicking it again runs its
        // owned-commands as Alice instead of buying it a second time.
        assertHas(server.run("click Alice 2"), "[to Alice] [Points] You have 90 Points.");
        // The toggle has no price, so clicking it only runs "points" and leaves the 90 as it was.
        assertHas(server.run("click Alice 3"), "[to Alice] [Points] You have 90 Points.");
    }
}
