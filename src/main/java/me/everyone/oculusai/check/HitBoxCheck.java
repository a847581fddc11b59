/*
 * Cancels a hit on a player-like entity when no sampled eye position and view direction could have
 * reached any recent box of the target. test first lets through disabled, dead, spectating,
 * mounted, self-targeted, cross-world and unloaded-chunk cases. It then builds three lists: view
 * directions from recorded and current rotations, eye positions from now and the last half second,
 * and target boxes from the live body and the last second of tracking. A hit passes if any
 * combination ray-traces into a box within reach, or else lies within the configured angle of the
 * box's nearest point.
 */
package me.everyone.oculusai.check;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.detection.RotationSample;
import me.everyone.oculusai.player.EntityTracker;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class HitBoxCheck implements CombatCheck {
    /**
     * Eyes closer than this to a box centre or surface are treated as touching it; the squared
     * form is compared with distanceSquared so no root is needed.
     */
    private static final double MIN_DISTANCE = 0.1;
    private static final double MIN_DISTANCE_SQUARED = MIN_DISTANCE * MIN_DISTANCE;
    private static final long HISTORY_MS = 1000L;
    private static final long EYE_HISTORY_MS = 500L;
    /**
     * These caps bound the nested loops to about 9 eyes, 4 directions and 22 boxes, so at most 792
     * ray traces per hit.
     */
    private static final int MAX_HISTORY_BOXES = 20;
    private static final int MAX_EYE_POSITIONS = 8;

    private final OculusAI plugin;

    public HitBoxCheck(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public String id() {
        return "hitbox";
    }

    @Override
    public boolean testOnly() {
        return plugin.config().checkHitboxTestOnly();
    }

    @Override
    public int confirmations() {
        // Never fewer than three confirmations, whatever the config says.
        return Math.max(3, plugin.config().checkConfirmations());
    }

    @Override
    public long cooldownMs() {
        return plugin.config().checkHitboxCooldownMs();
    }

    @Override
    public CheckResult test(Player attacker, PlayerData data, int targetEntityId) {
        if (!plugin.config().hitboxCheckEnabled()) return CheckResult.pass();
        if (attacker.isDead() || attacker.getGameMode() == GameMode.SPECTATOR
                || attacker.isInsideVehicle()) return CheckResult.pass();
        if (targetEntityId == attacker.getEntityId()) return CheckResult.pass();

        // The tracker gives the online player for this entity id; when there is none, the id must
        // still be player-like, or the hit is not judged.
        Player online = plugin.tracker().player(targetEntityId);
        if (online != null) {
            if (online.isDead() || online.getGameMode() == GameMode.SPECTATOR
                    || online.isInsideVehicle()) return CheckResult.pass();
            if (!online.getWorld().equals(attacker.getWorld())) return CheckResult.pass();
        } else if (!plugin.tracker().playerLike(targetEntityId)) {
            return CheckResult.pass();
        }

        Location eye = attacker.getEyeLocation();
        World world = eye.getWorld();
        if (world == null) return CheckResult.pass();
        // Shifting right by four turns block coordinates into chunk coordinates, so a hit from an
        // unloaded chunk passes unjudged.
        if (!world.isChunkLoaded(eye.getBlockX() >> 4, eye.getBlockZ() >> 4)) return CheckResult.pass();

        List<Vector> looks = lookDirections(data);
        if (looks.isEmpty()) return CheckResult.pass();

        double maxDistance = plugin.config().hitboxMaxDistance();
        Vector eyeVector = eye.toVector();
        List<BoundingBox> targets = targetBoxes(online, targetEntityId, world);
        if (targets.isEmpty()) return CheckResult.pass();

        // If some box centre lies within 0.1 of the eye, no direction is meaningful and the hit
        // passes.
        double nearest = Double.MAX_VALUE;
        for (BoundingBox box : targets) {
            nearest = Math.min(nearest, eyeVector.distanceSquared(box.getCenter()));
        }
        if (nearest < MIN_DISTANCE_SQUARED) return CheckResult.pass();

        // Two blocks of slack cover the gap between a box centre and its surface; a configured
        // distance of 3.0 gives reach 5.0 and a centre limit of 25 squared.
        double reach = maxDistance + 2.0;
        List<Vector> eyes = eyePositions(attacker, data, world);
        if (touches(eyes, looks, targets, reach)) return CheckResult.pass();

        // A configured angle of 30 degrees gives minDot about 0.866, the cosine that a direction
        // must reach.
        double minDot = Math.cos(Math.toRadians(plugin.config().hitboxMaxAngle()));
        if (aimedAt(eyes, looks, targets, reach, minDot)) return CheckResult.pass();

        if (plugin.config().hitboxDebug()) {
            logMiss(attacker, online, targetEntityId, data, eyes, looks, targets, reach, Math.sqrt(nearest));
        }
        // Reached only when both the ray test and the angle test failed for every combination.
        return CheckResult.cancel(plugin.lang().text("check.reason.hitbox"));
    }

    private void logMiss(Player attacker, Player online, int targetEntityId, PlayerData data, List<Vector> eyes,
                         List<Vector> looks, List<BoundingBox> targets, double reach, double distance) {
        // Targets without an online player are logged as their entity id with ping -1; Locale.ROOT
        // keeps the decimal point the same on every server.
        double best = bestAngle(eyes, looks, targets, reach);
        String target = online == null ? "#" + targetEntityId : online.getName();
        int targetPing = online == null ? -1 : online.getPing();
        plugin.getLogger().warning(String.format(Locale.ROOT,
                "HitBox debug %s -> %s: angle=%.1f, dist=%.2f, ping=%d/%d, boxes=%d, eyes=%d, looks=%d, look=%.1f/%.1f",
                attacker.getName(), target, best, distance, attacker.getPing(), targetPing, targets.size(),
                eyes.size(), looks.size(), data.lastYaw(), data.lastPitch()));
    }

    private double bestAngle(List<Vector> eyes, List<Vector> looks, List<BoundingBox> targets, double reach) {
        double limit = reach * reach;
        // Stays at 180 when every box centre is beyond reach, so the log then shows 180.
        double best = 180.0;
        for (Vector eye : eyes) {
            for (Vector look : looks) {
                for (BoundingBox box : targets) {
                    if (eye.distanceSquared(box.getCenter()) > limit) continue;
                    best = Math.min(best, angleTo(eye, look, box));
                }
            }
        }
        return best;
    }

    private double angleTo(Vector eye, Vector look, BoundingBox box) {
        // Clamping each coordinate to the box gives the box point nearest the eye; an eye inside
        // the box yields angle zero.
        double x = clamp(eye.getX(), box.getMinX(), box.getMaxX());
        double y = clamp(eye.getY(), box.getMinY(), box.getMaxY());
        double z = clamp(eye.getZ(), box.getMinZ(), box.getMaxZ());
        Vector to = new Vector(x - eye.getX(), y - eye.getY(), z - eye.getZ());
        double length = to.length();
        if (length < MIN_DISTANCE) return 0.0;
        // Rounding can push the ratio just past one, where acos would give NaN, so it is clamped
        // first.
        double dot = clamp(look.dot(to) / length, -1.0, 1.0);
        return Math.toDegrees(Math.acos(dot));
    }

    /**
     * Collects up to four directions: the last recorded rotation, the server-side rotation, the
     * previous window sample and one step extrapolated from it.
     */
    private List<Vector> lookDirections(PlayerData data) {
        List<Vector> looks = new ArrayList<>(3);
        addLook(looks, data.lastYaw(), data.lastPitch());

        Player player = data.player();
        if (player != null) {
            Location location = player.getLocation();
            addLook(looks, location.getYaw(), location.getPitch());
        }

        List<RotationSample> window = data.snapshotWindow(2);
        if (window != null && window.size() >= 2) {
            RotationSample previous = window.get(window.size() - 2);
            addLook(looks, previous.yaw(), previous.pitch());

            float yaw = data.lastYaw();
            float pitch = data.lastPitch();
            // The yaw step is wrapped into the range from -180 to 180; a previous yaw of 350 and a
            // current yaw of 10 give a step of 20 and an extrapolated yaw of 30.
            float yawStep = (float) Math.IEEEremainder(yaw - previous.yaw(), 360.0);
            float pitchStep = pitch - previous.pitch();
            // Pitch is clamped, so a step from 80 to 88 extrapolates to 90 rather than 96.
            addLook(looks, yaw + yawStep, (float) clamp(pitch + pitchStep, -90.0, 90.0));
        }
        return looks;
    }

    private void addLook(List<Vector> looks, float yawDegrees, float pitchDegrees) {
        Vector look = lookDirection(yawDegrees, pitchDegrees);
        if (look == null) return;
        for (Vector existing : looks) {
            // Directions closer than 0.001 count as the same, so repeated rotations do not
            // multiply the loops.
            if (existing.distanceSquared(look) < 1.0e-6) return;
        }
        looks.add(look);
    }

    private Vector lookDirection(float yawDegrees, float pitchDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        double cosPitch = Math.cos(pitch);
        // Yaw 0 faces +Z and yaw 90 faces -X; positive pitch points downward, so pitch 90 gives
        // (0, -1, 0).
        Vector look = new Vector(
                -cosPitch * Math.sin(yaw),
                -Math.sin(pitch),
                cosPitch * Math.cos(yaw));
        // NaN or infinite angles produce no direction, and addLook then skips them.
        if (!Double.isFinite(look.getX()) || !Double.isFinite(look.getY()) || !Double.isFinite(look.getZ())
                || look.lengthSquared() < 1.0e-6) return null;
        return look.normalize();
    }

    /**
     * The current eye always comes first; past positions add the present eye height to tracked
     * feet coordinates.
     */
    private List<Vector> eyePositions(Player attacker, PlayerData data, World world) {
        List<Vector> eyes = new ArrayList<>(1 + MAX_EYE_POSITIONS);
        Vector current = attacker.getEyeLocation().toVector();
        eyes.add(current);

        double eyeHeight = attacker.getEyeHeight();
        List<EntityTracker.Tracked> recent = plugin.tracker().recent(data.entityId());
        long now = System.currentTimeMillis();
        UUID worldId = world.getUID();
        // Only the last eight entries of the attacker's tracked list are read.
        int start = Math.max(0, recent.size() - MAX_EYE_POSITIONS);
        for (int i = start; i < recent.size(); i++) {
            EntityTracker.Tracked tracked = recent.get(i);
            if (now - tracked.at() > EYE_HISTORY_MS || tracked.worldId() == null
                    || !tracked.worldId().equals(worldId)) continue;
            Vector eye = new Vector(tracked.x(), tracked.y() + eyeHeight, tracked.z());
            // Past eyes within 0.01 of the current one add nothing and are skipped.
            if (eye.distanceSquared(current) < 1.0e-4) continue;
            eyes.add(eye);
        }
        return eyes;
    }

    private boolean touches(List<Vector> eyes, List<Vector> looks, List<BoundingBox> targets, double reach) {
        double limit = reach * reach;
        for (Vector eye : eyes) {
            for (Vector look : looks) {
                for (BoundingBox box : targets) {
                    // Boxes whose centre is beyond reach are skipped before the costlier ray
                    // trace.
                    if (eye.distanceSquared(box.getCenter()) > limit) continue;
                    if (box.rayTrace(eye, look, reach) != null) return true;
                }
            }
        }
        return false;
    }

    private boolean aimedAt(List<Vector> eyes, List<Vector> looks, List<BoundingBox> targets, double reach,
                            double minDot) {
        double limit = reach * reach;
        for (Vector eye : eyes) {
            for (Vector look : looks) {
                for (BoundingBox box : targets) {
                    if (eye.distanceSquared(box.getCenter()) > limit) continue;
                    if (aimedAt(eye, look, box, minDot)) return true;
                }
            }
        }
        return false;
    }

    private boolean aimedAt(Vector eye, Vector look, BoundingBox box, double minDot) {
        double x = clamp(eye.getX(), box.getMinX(), box.getMaxX());
        double y = clamp(eye.getY(), box.getMinY(), box.getMaxY());
        double z = clamp(eye.getZ(), box.getMinZ(), box.getMaxZ());
        Vector to = new Vector(x - eye.getX(), y - eye.getY(), z - eye.getZ());
        double length = to.length();
        // An eye within 0.1 of the box counts as aimed, since direction means nothing there.
        if (length < MIN_DISTANCE) return true;
        return look.dot(to) / length >= minDot;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Gathers the live box, the latest tracked box and up to twenty recent ones, each widened by
     * the margin, and then drops boxes whose centre lies in an unloaded chunk.
     */
    private List<BoundingBox> targetBoxes(Player online, int entityId, World world) {
        List<BoundingBox> boxes = new ArrayList<>(2 + MAX_HISTORY_BOXES);
        double margin = plugin.config().hitboxMargin();
        // A live box at most 0.05 high is left out.
        if (online != null && online.getBoundingBox().getHeight() > 0.05) {
            addBox(boxes, online.getBoundingBox(), margin);
        }

        EntityTracker.Tracked latest = plugin.tracker().get(entityId);
        long now = System.currentTimeMillis();
        UUID worldId = world.getUID();
        BoundingBox current = trackedBox(latest, worldId, now);
        if (current != null) addBox(boxes, current, margin);

        List<EntityTracker.Tracked> recent = plugin.tracker().recent(entityId);
        int start = Math.max(0, recent.size() - MAX_HISTORY_BOXES);
        for (int i = start; i < recent.size(); i++) {
            BoundingBox box = trackedBox(recent.get(i), worldId, now);
            if (box != null) addBox(boxes, box, margin);
        }

        List<BoundingBox> within = new ArrayList<>(boxes.size());
        for (BoundingBox box : boxes) {
            // The floor before the cast keeps negative centres in the right chunk: -0.5 floors to
            // -1 and gives chunk -1, while a plain cast would give chunk 0.
            if (world.isChunkLoaded((int) Math.floor(box.getCenterX()) >> 4,
                    (int) Math.floor(box.getCenterZ()) >> 4)) within.add(box);
        }
        return within;
    }

    private BoundingBox trackedBox(EntityTracker.Tracked tracked, UUID worldId, long now) {
        // Entries older than one second, from another world, or with a width of at most 0.01 or a
        // height of at most 0.05 give no box.
        if (tracked == null || now - tracked.at() > HISTORY_MS || tracked.worldId() == null
                || !tracked.worldId().equals(worldId) || !Double.isFinite(tracked.width())
                || tracked.width() <= 0.01 || !Double.isFinite(tracked.height())
                || tracked.height() <= 0.05) return null;
        double halfWidth = tracked.width() / 2.0;
        // The tracked point is taken as the feet centre: width 0.6 and height 1.8 at (10, 64, 10)
        // give x from 9.7 to 10.3 and y from 64 to 65.8.
        return new BoundingBox(tracked.x() - halfWidth, tracked.y(), tracked.z() - halfWidth,
                tracked.x() + halfWidth, tracked.y() + tracked.height(), tracked.z() + halfWidth);
    }

    private void addBox(List<BoundingBox> boxes, BoundingBox box, double margin) {
        // The margin widens all six faces, so a margin of 0.1 turns a 0.6 width into 0.8.
        BoundingBox expanded = new BoundingBox(box.getMinX() - margin, box.getMinY() - margin,
                box.getMinZ() - margin, box.getMaxX() + margin, box.getMaxY() + margin, box.getMaxZ() + margin);
        for (BoundingBox existing : boxes) {
            // Only exactly equal bounds count as duplicates, as when the latest tracked entry also
            // appears in the recent list.
            if (existing.getMinX() == expanded.getMinX() && existing.getMinY() == expanded.getMinY()
                    && existing.getMinZ() == expanded.getMinZ() && existing.getMaxX() == expanded.getMaxX()
                    && existing.getMaxY() == expanded.getMaxY() && existing.getMaxZ() == expanded.getMaxZ()) {
                return;
            }
        }
        boxes.add(expanded);
    }
}
