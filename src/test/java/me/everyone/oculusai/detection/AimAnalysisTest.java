/*
 * Drives whole-server scenarios for the aim check through TestHost console commands, then reads
 * the chat, kick and service lines they print. In snapAttacks, scripted looks and attacks make
 * Steve snap onto Alex. The first test follows the buffer from the staff alert to punishment and
 * one recorded count. The second turns checks off and expects a full buffer with no alert. The
 * third calls the punishment handler directly to see the configured command run, then a ban once
 * ban-after is reached, the count dropped, and a pardon clearing the ban.
 */
package me.everyone.oculusai.detection;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Msg;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.host.console.TestHost;

class AimAnalysisTest {

    /**
     * Slow turning away from Alex, a sharp snap onto him and a hit every 7th tick, until a line
     * shows; the lines printed since the last output(), or null when it never showed.
     */
    static String snapAttacks(TestHost host, String until) {
        for (int tick = 1; tick <= 200; tick++) {
            // On every 7th tick Steve jumps to yaw 0. On the other ticks he drifts between yaw 68
            // and 69.48 in steps of 0.37, so each snap stands out against the slow turning.
            boolean snap = tick % 7 == 0;
            host.run(snap ? "look Steve 0 12" : "look Steve " + (68 + tick % 5 * 0.37) + " 10");
            if (snap) host.run("attack Steve Alex");
            if (host.await(until, 1) != null) return String.join("\n", host.output());
        }
        return null;
    }

    @Test
    void snapsRaiseTheBufferAlertStaffAndPunishAtPunishAt() throws Exception {
        // time-for-suspicion 0 lets punishment follow at once. With ban-after 2, a single
        // punishment is counted but does not ban. alert-at 4 below punish-at 6 makes the alert
        // come first.
        try (TestHost host = TestHost.start(Path.of("target/classes"), Map.of("punishment.enabled", true,
                "punishment.time-for-suspicion", 0, "punishment.ban-after", 2, "punishment.strip", true,
                "buffer.alert-at", 4, "buffer.punish-at", 6))) {
            OculusAI plugin = (OculusAI) host.plugin();
            host.run("join Steve op", "join Alex", "tp Alex world 0.5 64 3.5", "hold Steve DIRT");
            PlayerData steve = plugin.data().byName("Steve");
            // Thirty ticks of steady 7-degree turns with no attack: the window count stays at zero
            // because analysis needs combat.
            for (int tick = 0; tick < 30; tick++) host.run("look Steve " + tick * 7 + " 10", "wait 1");
            assertEquals(0, steve.windowsAnalysed(), "no window is taken out of combat");
            // Steve joined as an op, so he receives the staff alert himself in chat.
            assertNotNull(snapAttacks(host, "[chat Steve] OculusAI » ⚠ Steve failed Aim"));
            // Runs on the server thread: 0.123 goes in as the raw probability, and the expected
            // text is built with Msg.probability so it matches the command's format.
            String smoothed = host.call(() -> {
                steve.rawProbability(0.123);
                return "p " + Msg.probability(steve.probability());
            });
            // The regex expects the first prob to show the smoothed value, and the prob after oai
            // math to show the raw 0.123 rounded to p 0.12.
            host.run("as Steve oai prob default Steve", "as Steve oai math", "as Steve oai prob default Steve");
            String shown = String.join("\n", host.output());
            assertTrue(shown.matches("(?s).*Watching Steve: " + smoothed + ", buffer [\\d.]+, [1-9]\\d* windows.*"
                    + "Watching Steve: p 0.12, buffer.*"), shown);
            // Snapping goes on until the punishment kicks Steve; the gathered lines include
            // everything that happened before the kick.
            String all = snapAttacks(host, "[kick Steve] [anticheat.example] You are suspected");
            assertTrue(all.contains("[look Steve] cancelled by a packet listener"), "held during the send-off");
            assertTrue(all.contains("[velocity Steve] 0.00 0.12"), "launched by the send-off");
            assertTrue(all.contains("type=ITEM") && all.contains("Steve died"), "stripped, killed");
            assertTrue(all.matches("(?s).*\\[service] replay \\w+ of Steve \\(punish\\).*"), all);
            YamlConfiguration bans = YamlConfiguration.loadConfiguration(
                    host.folder().resolve("plugins/OculusAI/bans.yml").toFile());
            // One punishment is recorded under Steve's UUID, still below ban-after 2.
            assertEquals(1, bans.getInt("counts." + steve.uuid()));
        }
    }

    @Test
    void withTheChecksOffTheBufferFillsButTheAimCheckStaysSilent() throws Exception {
        // With checks.enabled false, prob still shows the buffer reaching its maximum of 20, but
        // no failed Aim alert goes out.
        try (TestHost host = TestHost.start(Path.of("target/classes"), Map.of("checks.enabled", false))) {
            host.run("join Steve op", "join Alex", "tp Alex world 0.5 64 3.5", "as Steve oai prob default Steve");
            String lines = snapAttacks(host, "buf 20.0/20.0");
            assertNotNull(lines);
            assertFalse(lines.contains("failed Aim"), lines);
        }
    }

    @Test
    void theConfiguredCommandRunsUntilBanAfterBansAndTheCountStartsOverOnceSeenAgain() throws Exception {
        // cooldown-ms 0 lets the second punishment follow the first immediately, and animation
        // none means the command runs with no send-off.
        try (TestHost host = TestHost.start(Path.of("target/classes"), Map.of("punishment.enabled", true,
                "punishment.time-for-suspicion", 0, "punishment.cooldown-ms", 0, "punishment.ban-after", 2,
                "punishment.command", "kick %player% by command %punishments%", "punishment.animation", "none"))) {
            OculusAI plugin = (OculusAI) host.plugin();
            File bans = host.folder().resolve("plugins/OculusAI/bans.yml").toFile();
            // Calls the punishment handler on the server thread for the data currently named
            // Steve, without any detection.
            Callable<Object> punish = () -> {
                plugin.punishments().handle(plugin.data().byName("Steve"));
                return null;
            };
            host.run("join Steve");
            UUID steve = plugin.data().byName("Steve").uuid();
            host.call(punish);
            // The first punishment runs the configured command, with %punishments% filled in as 1.
            assertNotNull(host.await("[kick Steve] by command 1", 5));
            // Steve rejoins after the kick before the second call.
            host.run("join Steve");
            host.call(punish);
            // The second punishment reaches ban-after 2, so it bans instead of running the
            // command; bans.yml then lists the UUID and no longer holds its count.
            assertNotNull(host.await("[kick Steve] You are banned", 10));
            YamlConfiguration after = YamlConfiguration.loadConfiguration(bans);
            assertEquals(List.of(steve.toString()), after.getStringList("banned"));
            assertNull(after.get("counts." + steve));
            // After the pardon, rejoining leaves the banned list empty.
            host.run("pardon Steve", "join Steve");
            assertTrue(YamlConfiguration.loadConfiguration(bans).getStringList("banned").isEmpty());
        }
    }
}
