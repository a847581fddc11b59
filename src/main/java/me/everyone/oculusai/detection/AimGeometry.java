package me.everyone.oculusai.detection;

import java.util.List;

import me.everyone.oculusai.player.EntityTracker;

/**
 * Where the nearest player-like target is relative to where the player is
 * looking, read from the entity tracker on every tick whether or not an
 * attack arrived.
 *
 * <p>Everything here is a passive read of tracker state.
 */
public final class AimGeometry {

    /** How far out the tracker looks for a target, in blocks. */
    public static final double SEARCH_BLOCKS = 12.0;

    /** Where on the player the eye sits, as a fraction of its height. */
    private static final double EYE_RATIO = 0.9;

    /**
     * One tick's aim summary. {@link #NONE} when the player is not tracked.
     *
     * @param centreAngle  degrees from the look ray to the target's centre
     * @param edgeAngle    degrees from the look ray to the target's nearest edge;
     *                      0 means the crosshair is on the hitbox
     * @param distance     blocks to the target, as the tracker reports it
     * @param targetId     the nearest target (-1 when none in range)
     * @param targetsNear  player-like entities within {@link #SEARCH_BLOCKS}
     * @param speed        the player's horizontal speed, blocks a tick (50 ms)
     */
    public record TickAim(double centreAngle, double edgeAngle, double distance, int targetId, int targetsNear,
            double speed) {
        /**
         * Speed 0 and no targets, so an untracked player counts as standing still with nothing
         * near.
         */
        public static final TickAim NONE = new TickAim(Double.NaN, Double.NaN, Double.NaN, -1, 0, 0.0);
    }

    private AimGeometry() {
    }

    /**
     * Degrees between the direction the player is looking and the target's
     * centre. NaN when either end is unknown.
     */
    public static double angleTo(EntityTracker.Tracked self, EntityTracker.Tracked target, double yaw, double pitch) {
        if (self == null || target == null) return Double.NaN;
        // A player 1.8 tall has eyes 1.62 above the feet.
        double eyeY = self.y() + self.height() * EYE_RATIO;
        double dx = target.x() - self.x();
        double dy = target.centreY() - eyeY;
        double dz = target.z() - self.z();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 0.1) return Double.NaN;   // inside it — the angle means nothing

        double yr = Math.toRadians(yaw);
        double pr = Math.toRadians(pitch);
        // The minecraft look vector for this yaw and pitch.
        double lx = -Math.cos(pr) * Math.sin(yr);
        double ly = -Math.sin(pr);
        double lz = Math.cos(pr) * Math.cos(yr);

        // Cosine against the look vector, clamped — floating point can push it
        // past 1 and acos of that is NaN for a target dead ahead.
        double cos = (dx * lx + dy * ly + dz * lz) / dist;
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
    }

    /**
     * The aim summary for one tick of one player.
     *
     * @param selfId the tracker id of the player; untracked gives {@link TickAim#NONE}
     */
    public static TickAim of(EntityTracker tracker, int selfId, double yaw, double pitch) {
        if (tracker == null) return TickAim.NONE;
        EntityTracker.Tracked self = tracker.get(selfId);
        if (self == null) return TickAim.NONE;

        double speed = speedOf(tracker, selfId);

        EntityTracker.Near near = tracker.nearestPlayerLike(self, selfId, SEARCH_BLOCKS);
        if (near == null) {
            // With no target in range, speed is still reported, so motion is kept on tick rows.
            return new TickAim(Double.NaN, Double.NaN, Double.NaN, -1, 0, speed);
        }
        double centre = angleTo(self, near.entry(), yaw, pitch);
        double edge = edgeAngle(centre, near.entry(), near.distance());
        // Uses the same radius as the nearest search, so the count includes the nearest target
        // whenever one was found.
        int targetsNear = tracker.countPlayerLike(self, selfId, SEARCH_BLOCKS);
        return new TickAim(centre, edge, near.distance(), near.entityId(), targetsNear, speed);
    }

    private static double speedOf(EntityTracker tracker, int selfId) {
        List<EntityTracker.Tracked> recent = tracker.recent(selfId);
        // Speed needs two tracked positions. With fewer, the player is treated as still.
        if (recent.size() < 2) return 0;
        EntityTracker.Tracked a = recent.get(recent.size() - 2);
        EntityTracker.Tracked b = recent.get(recent.size() - 1);
        long dt = b.at() - a.at();
        // A zero or backwards time gap gives 0 rather than dividing by it.
        if (dt <= 0) return 0;
        double dx = b.x() - a.x(), dz = b.z() - a.z();
        // 0.3 blocks apart with a gap of 50 gives 0.3.
        return Math.sqrt(dx * dx + dz * dz) * 50.0 / dt;
    }

    /**
     * The centre angle less the angular half-width of the hitbox at this
     * distance, never below zero.
     */
    private static double edgeAngle(double centreAngle, EntityTracker.Tracked target, double distance) {
        // NaN from angleTo carries through, so no edge is reported without a centre.
        if (Double.isNaN(centreAngle) || distance < 0.1) return Double.NaN;
        // Width 0.6 at distance 3 gives about 5.7 degrees. A centre angle of 10 then leaves an
        // edge angle of about 4.3.
        double halfAngle = Math.toDegrees(Math.atan2(target.width() / 2.0, distance));
        return Math.max(0, centreAngle - halfAngle);
    }
}
