/*
 * Drives the plug-in's inventory menus in a test host with click commands and checks the rendered
 * slots through show output. The tests cover the section screens and their back buttons, the
 * cancelling of every click, and stepped settings. Each stepped setting must stay within its
 * bounds and reach both config.yml and the live config. saved() rereads the file on every call, so
 * each check sees exactly what was written by then. The sessions test stores a batch through the
 * plug-in's API first, then checks that the screen lists it and that a click deletes it.
 */
package me.everyone.oculusai.ui;

import static me.everyone.oculusai.ui.LiveReadingsTest.CLASSES;
import static me.everyone.oculusai.ui.LiveReadingsTest.show;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.TimeUnit;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.network.UploadQueue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.host.console.TestHost;

/** The menus, and the rules every click follows. */
class MenusTest {

    /**
     * Reads config.yml from disk afresh, never from the plug-in's memory, so a change counts only
     * once it has been written.
     */
    static YamlConfiguration saved(TestHost host) {
        return YamlConfiguration.loadConfiguration(
                host.folder().resolve("plugins/OculusAI/config.yml").toFile());
    }

    @Test
    void menuOpensEverySectionAndTheBackButtonsReturn() throws Exception {
        try (TestHost host = TestHost.start(CLASSES)) {
            OculusAI plugin = (OculusAI) host.plugin();
            host.run("join Steve op", "join Alex", "join Bob");
            // The records run inside host.call, and the 5 ms sleep gives Bob a later record time
            // than Alex, which fixes the Journal's order.
            host.call(() -> {
                plugin.journal().record(plugin.data().byName("Alex"));
                Thread.sleep(5);
                plugin.journal().record(plugin.data().byName("Bob"));
                return null;
            });
            List<String> dashboard = show(host, "as Steve oai menu", "show Steve");
            assertTrue(dashboard.contains("[show Steve]   [35] CHEST x1 \"Stored sessions\" lore: "
                    + "Training data the service holds; click one to delete it. |  | Click to open"));
            // Each row holds the dashboard slot to click, the expected title and the back-button
            // slot. The size follows from the back slot's row: 49/9+1 = 6 rows is 54 slots, 40
            // gives 45, 22 gives 27 and 31 gives 36.
            String[][] sections = {{"27", "Journal", "49"}, {"29", "Checks", "40"},
                    {"31", "Settings", "22"}, {"33", "Punishments", "31"}, {"35", "Stored sessions", "49"}};
            for (String[] section : sections) {
                // Opens the section, prints it, then clicks its back button, all in one drained
                // batch.
                List<String> opened = show(host, "click Steve " + section[0], "show Steve", "click Steve " + section[2]);
                assertTrue(opened.contains("[show Steve] open inventory \"" + section[1] + "\" ("
                        + (Integer.parseInt(section[2]) / 9 + 1) * 9 + " slots)"), section[1]);
                // The line before the last must be the Dashboard reopening after the back click.
                assertEquals("[inventory Steve] Dashboard", opened.get(opened.size() - 2), section[1]);
                if (section[1].equals("Journal")) {
                    // Most recent first.
                    assertTrue(opened.toString().contains("[10] PLAYER_HEAD x1 \"Bob\""));
                    assertTrue(opened.toString().contains("[11] PLAYER_HEAD x1 \"Alex\""));
                }
            }
            assertTrue(show(host, "as Steve oai menu nope").contains("[chat Steve] OculusAI » "
                    + "Unknown menu. Use dashboard, journal, checks, settings or sessions."));
        }
    }

    @Test
    void clicksAreCancelledAndStepSettingsWithinBoundsIntoConfig() throws Exception {
        try (TestHost host = TestHost.start(CLASSES)) {
            OculusAI plugin = (OculusAI) host.plugin();
            host.run("join Steve op", "as Steve oai menu checks");
            // Both clicks must be cancelled, including one on the player's own inventory below the
            // menu.
            List<String> checks = show(host, "click Steve 20", "click Steve 50", "show Steve");
            // 50 is a slot of Steve's own inventory below the menu's 45.
            assertTrue(checks.containsAll(List.of("[click Steve] slot 20 LEFT (cancelled by a plug-in)",
                    "[click Steve] slot 50 LEFT (cancelled by a plug-in)")));
            assertTrue(checks.toString().contains("[20] IRON_DOOR x1 \"Wall\" lore: Disabled"));
            // Wall must not be saved as enabled before any click; getBoolean also gives false when
            // the key is absent.
            assertFalse(saved(host).getBoolean("checks.wall.enabled"));

            // Wall settings: enabled 19, max distance 23 (0.5 to 20 by 0.5), cooldown 25 (0 up).
            host.run("click Steve 20 right", "click Steve 19 right");
            assertFalse(saved(host).getBoolean("checks.wall.enabled"));
            host.run("click Steve 19");
            // The expected 19.5 is one 0.5 step below the cap of 20, which the six shift-left
            // clicks must reach before the right click lowers it.
            for (int i = 0; i < 6; i++) host.run("click Steve 23 shift_left");
            // The cooldown is pushed down twice and must stop at its lower bound of 0 rather than
            // go negative.
            host.run("click Steve 23 right", "click Steve 25 shift_right", "click Steve 25 right");
            YamlConfiguration config = saved(host);
            assertTrue(config.getBoolean("checks.wall.enabled"));
            assertEquals(19.5, config.getDouble("checks.wall.max-distance", Double.NaN));
            assertEquals(0, config.getDouble("checks.wall.cooldown-ms", Double.NaN));
            // The live config must match the disk, so the change applies without a reload.
            assertEquals(19.5, host.call(() -> plugin.config().wallCheckMaxDistance()));
            assertTrue(show(host, "show Steve").toString().contains("[23] IRON_DOOR x1 \"Max distance\" lore: Value: 19.5"));

            // Settings' switch and the punishment menu's ban threshold (0 to 100).
            host.run("as Steve oai menu settings", "click Steve 16", "click Steve 22", "click Steve 33",
                    "click Steve 24 right", "click Steve 24 shift_left", "click Steve 24 right");
            assertTrue(saved(host).getBoolean("punishment.enabled"));
            assertEquals(4, saved(host).getInt("punishment.ban-after"));
            assertTrue(host.call(() -> plugin.config().punishmentEnabled()));
        }
    }

    @Test
    void sessionsScreenListsStoredSessionsAndAClickDeletesOne() throws Exception {
        try (TestHost host = TestHost.start(CLASSES)) {
            OculusAI plugin = (OculusAI) host.plugin();
            host.run("join Steve op", "join Alex");
            String alex = host.call(() -> plugin.data().byName("Alex").uuid().toString());
            // addSamples returns a future, and get waits up to 5 seconds, failing with a
            // TimeoutException otherwise, so the batch is stored before the menu opens. Two
            // windows of one feature give "Windows: 2" later.
            plugin.api().addSamples(new UploadQueue.Batch("cheater", "Alex", alex, List.of("f"),
                    List.of(new double[]{1}, new double[]{2}), true, "test", "Steve", null, 6)).get(5, TimeUnit.SECONDS);
            // The wait gives the sessions screen time to list the stored batch before it is shown.
            host.run("as Steve oai menu sessions", "wait 10");
            assertTrue(show(host, "show Steve").contains("[show Steve]   [10] REDSTONE x1 \"Alex\" lore: "
                    + "Label: cheater | Windows: 2 |  | Click to delete"));
            host.run("click Steve 10");
            // Waits up to 10 for the confirmation, which must report both windows.
            assertNotNull(host.await("[chat Steve] OculusAI » Deleted 2 stored cheater windows for Alex.", 10));
            host.run("wait 10");
            // Once nothing is stored, a barrier in slot 22 says so.
            assertTrue(show(host, "show Steve").contains("[show Steve]   [22] BARRIER x1 \"The service holds no sessions.\""));
        }
    }
}
