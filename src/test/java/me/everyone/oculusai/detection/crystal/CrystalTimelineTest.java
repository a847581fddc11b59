package me.everyone.oculusai.detection.crystal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import me.everyone.oculusai.detection.Detection;
import me.everyone.oculusai.detection.RotationSample;

class CrystalTimelineTest {

    private static void frames(CrystalTimeline timeline, int count) {
        for (int i = 0; i < count; i++) timeline.onTick(new RotationSample(0f, 0f, false, 0.0));
    }

    @Test
    void windowHoldsTwentyFramesBeforeTheFirstActionAndTenAfter() throws Exception {
        CrystalTimeline timeline = new CrystalTimeline();
        List<double[]> rows = new ArrayList<>();
        List<double[]> ticks = new ArrayList<>();
        timeline.sink((row, frames) -> { rows.add(row); ticks.add(frames); });
        timeline.look("rules", 0, 0, 0, 0, 0);
        frames(timeline, 40);
        timeline.placed(10, 3);
        frames(timeline, 2);
        // A second place inside the open window does not restart it.
        timeline.placed(30, 3);
        CrystalTimeline.anchorArmed("rules", 0, 0, 5);
        timeline.attackArrived(99);
        Thread.sleep(2);
        timeline.spawned(99, false, 0, 0, 0);
        assertTrue(timeline.hitBeforeSeen(99));
        frames(timeline, 2);
        timeline.broken(50, 3);
        frames(timeline, 6);
        assertTrue(rows.isEmpty());
        frames(timeline, 1);
        CrystalTimeline.anchorGone("rules", 0, 0, 5);
        assertEquals(1, rows.size());
        int channels = CrystalSchema.TICK_CHANNELS.size();
        assertEquals(1.0, ticks.get(0)[19 * channels + Detection.TICK_CHANNELS.size()]);
        double[] row = rows.get(0);
        // Places, breaks, ticks from the latest place to the break, place and break angles.
        assertEquals(List.of(2.0, 1.0, 2.0, 30.0, 50.0), List.of(row[0], row[1], row[2], row[3], row[4]));
        // The blast mean skips the twenty-one frames before the anchor was armed.
        assertEquals(Math.toDegrees(Math.acos(5.5 / Math.sqrt(30.75))), row[11], 1e-9);
        assertEquals(1.0, row[12]);
        // Just after a reset an action is dropped, not held until the history is full again.
        timeline.reset();
        timeline.placed(10, 3);
        frames(timeline, 40);
        assertEquals(1, rows.size());
    }

    @Test
    void onlyAHitArrivingBeforeTheSpawnPacketIsUnseen() throws Exception {
        CrystalTimeline timeline = new CrystalTimeline();
        timeline.attackArrived(7);
        // With no spawn packets seen at all there is nothing to compare against.
        assertFalse(timeline.hitBeforeSeen(7));
        timeline.spawned(5, true, 0, 64, 0);
        Thread.sleep(2);
        timeline.attackArrived(5);
        assertFalse(timeline.hitBeforeSeen(5));
        assertTrue(timeline.hitBeforeSeen(7));
        timeline.attackArrived(8);
        Thread.sleep(2);
        timeline.spawned(8, true, 0, 64, 0);
        timeline.attackArrived(8);
        assertTrue(timeline.hitBeforeSeen(8));
    }
}
