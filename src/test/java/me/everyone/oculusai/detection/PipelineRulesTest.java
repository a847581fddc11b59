/*
 * Checks the rules of the detection pipeline one at a time: the PlayerData sample window, combat
 * timing, median smoothing and its warm-up, SuspicionBuffer arithmetic, and FeatureExtractor
 * features on a hand-built window. The first test runs inside a TestHost so a PlayerData can be
 * built around a live player on the server thread. The others call static methods directly, with
 * numbers chosen so that every expected value can be worked out by hand.
 */
package me.everyone.oculusai.detection;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.player.PlayerData;

import org.junit.jupiter.api.Test;

import standin.host.console.TestHost;

class PipelineRulesTest {

    @Test
    void windowsCombatSmoothingAndWarming() throws Exception {
        try (TestHost host = TestHost.start(Path.of("target/classes"),
                Map.of("checks.aim.smooth-windows", 3, "analysis.combat-ticks", 4))) {
            OculusAI plugin = (OculusAI) host.plugin();
            host.run("join Steve");
            // A fresh PlayerData, separate from the plugin's own, built on the server thread.
            PlayerData data = host.call(() -> new PlayerData(plugin, host.server().findPlayer("Steve")));
            for (int yaw = 0; yaw < 5; yaw++) {
                // Yaws 0 to 4 go in one per pass, so a snapshot of 3 exists only from the fourth
                // pass on.
                assertEquals(yaw < 3, data.snapshotWindow(3) == null, "null while fewer than 3 samples");
                data.addSample(yaw, 0, 4, null, true, false);
            }
            // After five samples, the window of 3 holds the newest yaws 2, 3 and 4.
            assertEquals(List.of(2f, 3f, 4f), data.snapshotWindow(3).stream().map(RotationSample::yaw).toList());
            assertNull(data.snapshotWindow(5), "the window keeps windowTicks samples");

            assertFalse(data.inCombat(1000));
            data.markAttack(2, 0, true, false, false);
            assertTrue(data.inCombat(1000));
            UUID combat = data.beginAimCombat();
            assertFalse(data.useAimModel("aim-1"), "the first model is no change");
            // The median covers up to the last three values: 0.1 alone, then (0.1 + 0.2) / 2 =
            // 0.15, then the middle of 0.1, 0.2 and 0.9, which is 0.2. Warming lasts until three
            // values are in.
            assertEquals(0.1, data.smooth(0.1), 1e-9);
            assertEquals(0.15, data.smooth(0.2), 1e-9);
            assertTrue(data.warmingAim());
            assertEquals(0.2, data.smooth(0.9), 1e-9);
            assertFalse(data.warmingAim());
            assertEquals(combat, data.beginAimCombat());
            assertFalse(data.warmingAim(), "the same combat keeps its median");
            assertTrue(data.useAimModel("aim-2"));
            assertTrue(data.warmingAim(), "a new model starts the median over");
            data.smooth(0.8);
            data.smooth(0.8);
            data.smooth(0.8);
            Thread.sleep(300);
            assertNotEquals(combat, data.beginAimCombat(), "the combat ended 200 ms after its last window");
            assertTrue(data.warmingAim());

            // p 0.9 against the 0.5 line lifts an empty buffer to 4 when the last argument is 0.
            data.applyProbability(0.9, 0.5, 10, 1.5, 0.4, 20, 0);
            assertEquals(4.0, data.buffer(), 1e-9);
            data.resetAfterDeath();
            // resetAfterDeath empties the buffer, the sample window and the combat state together.
            assertTrue(data.buffer() == 0 && data.snapshotWindow(1) == null && !data.inCombat(1000));
        }
    }

    @Test
    void suspicionBufferGainsAboveTheLineLeaksBelowItAndStaysWithinZeroAndMax() {
        // The same rise with 2 as the last argument gives 2.
        assertEquals(2.0, SuspicionBuffer.add(0, 0.9, 0.5, 10, 1.5, 0.4, 20, 2), 1e-9);
        // Below the line the buffer shrinks, here from 5 at p 0.3 to (5 - 0.3) * 0.6 = 2.82.
        assertEquals((5 - 0.3) * 0.6, SuspicionBuffer.add(5, 0.3, 0.5, 10, 1.5, 0.4, 20, 0), 1e-9);
        // Results are clamped: the leak from 0.1 stops at 0, and the gain from 19 stops at the
        // maximum of 20.
        assertEquals(0, SuspicionBuffer.add(0.1, 0, 0.5, 10, 1.5, 0.4, 20, 0));
        assertEquals(20, SuspicionBuffer.add(19, 1, 0.5, 10, 1.5, 0.4, 20, 0));
    }

    /**
     * A NaN aim error marks a frame with no attack and no AttackMoment. Otherwise crit sets the
     * moment's second value to 0.5 and clears its third.
     */
    static RotationSample sample(double yaw, double pitch, double aimError, boolean crit, boolean teleport) {
        AttackMoment moment = new AttackMoment(0, crit ? 0.5f : 0, !crit, false, false, 6);
        return new RotationSample((float) yaw, (float) pitch, !Double.isNaN(aimError), aimError, teleport, 0,
                Double.isNaN(aimError) ? null : moment);
    }

    @Test
    void featuresOfAMadeUpWindow() {
        double none = Double.NaN;
        // Yaws run 0, 0.45, 0.75, 1.8, 1.8, and then a teleport to 100; pitch rises to 0.3 on the
        // third frame.
        List<RotationSample> window = List.of(sample(0, 0, none, false, false),
                sample(0.45, 0, none, false, false), sample(0.75, 0.3, none, false, false),
                sample(1.8, 0.3, 2, true, false), sample(1.8, 0.3, 4, false, false),
                sample(100, 0.3, none, false, true));
        Map<String, Double> features = FeatureExtractor.extract(window, 0).toMap();
        assertEquals(List.of(FeatureSchemas.AIM), List.copyOf(features.keySet()));
        // Leaving out the teleport step, the yaw steps 0.45, 0.3, 1.05 and 0 average 1.8 / 4 =
        // 0.45. Pitch steps 0, 0.3, 0 and 0 average 0.075. The largest step is 1.05, and one still
        // step in four gives 0.25.
        assertEquals(0.45, features.get("yaw_speed"), 1e-6, "the teleport is no turn");
        assertEquals(0.075, features.get("pitch_speed"), 1e-6);
        assertEquals(1.05, features.get("step_max"), 1e-6);
        assertEquals(0.25, features.get("still_ratio"), 1e-9);
        // The two attacked frames average (2 + 4) / 2 = 3, and one of those two is a crit, so
        // critRate is 0.5.
        assertEquals(3, features.get("attack_aim_error"), 1e-9);
        assertEquals(0.15, FeatureExtractor.scaleOf(window), 1e-3);
        // quantaPerStep depends on the second argument: 1 at 0, 2 at 0.075.
        assertEquals(1, FeatureExtractor.extract(window, 0).quantaPerStep());
        assertEquals(2, FeatureExtractor.extract(window, 0.075).quantaPerStep());
        assertEquals(0.5, FeatureExtractor.critRate(window));
        // Two samples give no features, and neither does a window whose later frames are all
        // teleports.
        assertNull(FeatureExtractor.extract(window.subList(0, 2), 0));
        assertNull(FeatureExtractor.extract(List.of(window.get(0), window.get(5), window.get(5)), 0));
    }
}
