/*
 * Plays crystal PvP on a TestHost. Steve stands over an obsidian block, looking away from Alex,
 * and places and hits end crystals. The tests read the CrystalTimeline held in Steve's data.
 * start() waits until the timeline reports predicting, then fills its history with looks.
 * crystalRounds plays rounds and gathers the printed lines. The tests check the alerts and the
 * probability reading, a bypass leaving the timeline unscored, and the window row filled by an
 * anchor, a totem and a blast.
 */
package me.everyone.oculusai.detection.crystal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import me.everyone.oculusai.OculusAI;
import standin.host.console.TestHost;

class CrystalPvpTest {

    private static TestHost start() throws Exception {
        TestHost host = TestHost.start(Path.of("target/classes"), Map.of());
        // Steve at z 0 and Alex at z 4, with the obsidian one block down at z 2, so crystals go
        // between them.
        host.run("join Steve op", "join Alex", "tp Steve world 0 65 0", "tp Alex world 0 65 4",
                "setblock 0 64 2 OBSIDIAN", "hold Steve END_CRYSTAL");
        // The crystal model's sink attaches once the service has answered its status.
        for (int tick = 0; tick < 200 && !timeline(host).predicting(); tick++) host.ticks(1);
        // Twenty frames give the timeline the history it keeps before an action.
        looks(host, 20);
        return host;
    }

    private static CrystalTimeline timeline(TestHost host) {
        return host.call(() -> ((OculusAI) host.plugin()).data().byName("Steve").crystal());
    }

    private static void looks(TestHost host, int count) {
        // Yaw stays at 180 while pitch cycles through 0, 1 and 2.
        for (int i = 0; i < count; i++) host.run("look Steve 180 " + (i % 3));
    }

    /** Rounds of place and break while looking away, each but the first hitting the next id first. */
    private static String crystalRounds(TestHost host, int rounds, boolean scored) {
        StringBuilder seen = new StringBuilder();
        // next stays -1 in round 0, so the first round sends no early hit.
        int next = -1;
        for (int round = 0; round < rounds; round++) {
            host.run("hold Steve TOTEM_OF_UNDYING 40");
            // The hit on the next entity id arrives before the crystal that gets it is spawned.
            if (next > 0) host.run("attack Steve " + next, "wait 1");
            host.run("use Steve 0 64 2");
            String placed = host.await("[use Steve] end crystal", 0);
            // The use line carries the new crystal's entity id. After this round's hit, next is
            // that id plus one, which the next round attacks before placing.
            next = Integer.parseInt(placed.replaceAll(".*end crystal (\\d+) .*", "$1"));
            host.run("attack Steve " + next++);
            // The action's frame and the ten after it close the window.
            looks(host, 11);
            // Ticks until the reading's sequence passes this round's index, meaning the window has
            // been scored. Scored rounds allow 100 ticks, unscored ones 10.
            for (int tick = 0; tick < (scored ? 100 : 10) && timeline(host).reading().sequence() <= round; tick++) {
                host.ticks(1);
            }
            // output() hands over only lines printed since the last call, so each line is appended
            // once.
            host.output().forEach(line -> seen.append(line).append('\n'));
        }
        return seen.toString();
    }

    @Test
    void crystalWindowsAreScoredAlertedAndUnseenHitsRaiseCrystalPredict() throws Exception {
        try (TestHost host = start()) {
            String seen = crystalRounds(host, 4, true);
            assertTrue(seen.contains("[chat Steve] OculusAI » ⚠ Steve failed Crystal Predict"), seen);
            assertTrue(seen.contains("[chat Steve] OculusAI » ⚠ Steve failed Crystal |"), seen);
            host.run("as Steve oai prob crystal Steve");
            String reading = host.await("[chat Steve] OculusAI » Crystal probability:", 1);
            // The probability must be 0.90 or above, and the buffer between 10.0 and 19.9.
            assertTrue(reading.matches(".*probability: (0\\.9\\d|1\\.00) \\| buffer 1\\d\\.\\d.*"), reading);
        }
    }

    @Test
    void bypassedPlayerIsNotAnalysed() throws Exception {
        try (TestHost host = start()) {
            host.run("oai bypass Steve");
            String seen = crystalRounds(host, 3, false);
            assertFalse(seen.contains("failed Crystal"), seen);
            // A bypassed player's timeline never receives a probability, so it stays NaN.
            assertTrue(Double.isNaN(timeline(host).probability()));
        }
    }

    @Test
    void anchorsTotemsAndBlastDamageFillTheWindow() throws Exception {
        try (TestHost host = start()) {
            CrystalTimeline timeline = timeline(host);
            // With recording on, the finished window is kept for drain(), which returns the rows
            // first and the frames second.
            timeline.recording(true);
            // An anchor is placed, charged with glowstone and then used with an empty hand, which
            // sets it off.
            host.run("hold Steve RESPAWN_ANCHOR 1", "use Steve 0 64 2", "look Steve 180 0",
                    "hold Steve GLOWSTONE 2", "use Steve 0 65 2", "look Steve 180 1",
                    "hold Steve TOTEM_OF_UNDYING 40", "hold Steve AIR 3", "use Steve 0 65 2");
            // The two looks in the script and these nine make the eleven frames that close the
            // window.
            looks(host, 9);
            List<List<double[]>> drained = timeline.drain();
            assertEquals(1, drained.get(0).size());
            double[] row = drained.get(0).get(0);
            double[] frames = drained.get(1).get(0);
            int channels = CrystalSchema.TICK_CHANNELS.size();
            // The frames come as one flat array, channels wide per frame; frame 19 carries the
            // anchor placement flag.
            assertEquals(1.0, frames[19 * channels + CrystalSchema.TICK_CHANNELS.indexOf("anchor_placed")]);
            // slot switches, dealt (Alex), taken (Steve), totems, charges, explosions, blast angle mean
            assertEquals(3.0, row[5]);
            assertTrue(row[6] > 0 && row[7] > 0, () -> row[6] + " " + row[7]);
            assertEquals(List.of(1.0, 1.0, 1.0), List.of(row[8], row[9], row[10]));
            // The anchor lies toward +z while yaw 180 faces -z, so the angle to the blast is over
            // 90 degrees.
            assertTrue(row[11] > 90, () -> "blast angle " + row[11]);
        }
    }
}
