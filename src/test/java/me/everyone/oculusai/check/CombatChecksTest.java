/*
 * Drives combat through a console test host: Steve, an operator, attacks Alex facing away from him
 * or through stone, and the tests read chat and console output for alerts, cancelled hits and
 * cooldowns. fight sets the scene, and missBehind drops earlier output so its result holds only
 * one hit's lines. A third test reads Steve's rotation samples, and checks that death and quit
 * clear his data.
 */
package me.everyone.oculusai.check;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.detection.RotationSample;

import org.junit.jupiter.api.Test;

import standin.host.console.TestHost;

class CombatChecksTest {

    /** Steve, staff, with Alex three blocks in front of him. */
    static TestHost fight(Map<String, Object> settings) throws Exception {
        TestHost host = TestHost.start(Path.of("target/classes"), settings);
        host.run("join Steve op", "join Alex", "tp Alex world 0.5 64 3.5", "wait 2");
        return host;
    }

    /** Steve hits Alex, who stands behind him; the lines the hit printed. */
    static String missBehind(TestHost host) {
        host.output();
        // Yaw 180 turns Steve away from Alex, who stands on the positive z side, so every attack
        // made here misses the hitbox.
        host.run("look Steve 180 0", "attack Steve Alex", "wait 1");
        return String.join("\n", host.output());
    }

    @Test
    void impossibleHitsAreCancelledAndStaffAlertedAfterConfirmationsAndCooldown() throws Exception {
        try (TestHost host = fight(Map.of())) {
            // Hitbox needs three misses: the first two land, the third is cancelled and alerted.
            assertTrue(missBehind(host).contains("hit Alex"));
            assertTrue(missBehind(host).contains("hit Alex"));
            String third = missBehind(host);
            assertTrue(third.contains("[chat Steve] OculusAI » ⚠ Steve failed Hitbox"), third);
            assertFalse(third.contains("[chat Alex]"), "Alex is no staff");
            assertTrue(third.contains("cancelled") && !third.contains("hit Alex"), third);
            // The fourth and fifth misses are spent, and the sixth is checked. While the cooldown
            // lasts, the hit is still cancelled but raises no new alert.
            missBehind(host);
            missBehind(host);
            String held = missBehind(host);
            assertTrue(!held.contains("hit Alex") && !held.contains("failed"), "cooldown: " + held);
            // A stone wall between them: the wall check alerts and cancels the first hit.
            host.run("setblock 0 64 2 STONE", "setblock 0 65 2 STONE", "look Steve 0 13", "wait 1");
            // The look just before turns Steve back toward Alex, with stone at z 2 between them,
            // so the wall check is what stops this hit.
            host.output();
            host.run("attack Steve Alex");
            String wall = String.join("\n", host.output());
            assertTrue(wall.contains("failed Wall") && !wall.contains("hit Alex"), wall);
        }
    }

    @Test
    void inTestModeATestOnlyCheckAlertsAtOnceAndNeverCancels() throws Exception {
        // With hitbox set to test-only, the very first miss alerts with a [test] tag and still
        // lands, instead of needing three confirmations and a cancel.
        try (TestHost host = fight(Map.of("checks.hitbox.test-only", true))) {
            String first = missBehind(host);
            assertTrue(first.contains("[test]") && first.contains("failed Hitbox"), first);
            assertTrue(first.contains("hit Alex"), first);
            // Behind a wall as well: the hitbox failure, held by its cooldown, leaves the wall
            // check to run and cancel.
            host.run("setblock 0 64 2 STONE", "setblock 0 65 2 STONE");
            String walled = missBehind(host);
            assertTrue(walled.contains("failed Wall") && !walled.contains("hit Alex"), walled);
        }
    }

    @Test
    void samplesCarrySwingsAttacksAndTeleportsUntilDeathOrQuit() throws Exception {
        try (TestHost host = fight(Map.of())) {
            OculusAI plugin = (OculusAI) host.plugin();
            // Each look makes one sample: the first carries the swing, the second the attack and
            // the third the teleport. That is why the last three samples are read after the final
            // look.
            host.run("swing Steve", "look Steve 1 0", "attack Steve Alex", "look Steve 2 0",
                    "tp Steve world 0.5 64 0.5", "look Steve 3 0");
            List<RotationSample> last = host.call(() -> plugin.data().byName("steve").snapshotWindow(3));
            assertTrue(last.get(0).swungEmpty() && !last.get(0).attacked());
            RotationSample hit = last.get(1);
            assertTrue(hit.attacked() && !hit.swungEmpty() && hit.ticksSinceAttack() == 0);
            assertTrue(hit.aimError() < 20 && hit.targetDistance() > 2, hit.toString());
            assertTrue(last.get(2).teleport() && last.get(2).ticksSinceAttack() == 1);
            assertEquals(3f, host.call(() -> plugin.data().byName("Steve").lastYaw()));
            host.run("damage Steve 30");
            // After death the window is gone, so snapshotWindow returns null. After quit, the
            // player entry itself is dropped.
            assertNull(host.call(() -> plugin.data().byName("Steve").snapshotWindow(1)), "death clears the window");
            host.run("quit Steve");
            assertNull(plugin.data().byName("Steve"));
        }
    }
}
