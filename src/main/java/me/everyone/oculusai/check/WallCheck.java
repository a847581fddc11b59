/*
 * Decides whether a player's attack could have reached its target by line of sight, and cancels
 * hits that pass through occluding blocks. test first passes the cases it does not judge, then
 * builds target hitboxes from the victim's live box and recent tracked positions. It also builds
 * eye points from the attacker's current and recent positions. visible ray-traces the attacker's
 * recorded look direction against those boxes and walks the block path to each hit, falling back
 * to grids of sample points inside the boxes. Block occlusion mixes per-block open and passable
 * state with a static per-material cache shared by all instances.
 */
package me.everyone.oculusai.check;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.player.EntityTracker;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Openable;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Instances hold only the plugin reference; every other value lives in locals, so OCCLUDING is the
 * only state shared between calls.
 */
public final class WallCheck implements CombatCheck {
    /**
     * Grows every target box by this much on all six sides, so a 0.6-wide hitbox is tested as 0.64
     * wide.
     */
    private static final double BOX_MARGIN = 0.02D;
    private static final double MIN_DISTANCE = 0.10D;
    /**
     * Stored squared (0.01) so it can be compared with distanceSquared without a square root.
     */
    private static final double MIN_DISTANCE_SQUARED = MIN_DISTANCE * MIN_DISTANCE;
    /**
     * Block rays stop this far short of their end point, so a block merely touching the target
     * surface does not count as a wall.
     */
    private static final double HIT_MARGIN = 0.03D;
    /**
     * Nudge used to step past the surface of a see-through block before tracing again.
     */
    private static final double RAY_EPSILON = 0.005D;
    /**
     * Caps how many see-through blocks one path may step through; once the cap is reached the path
     * counts as clear.
     */
    private static final int MAX_TRANSPARENT_PASSES = 16;
    /**
     * Tracked positions older than this are ignored for both the target boxes and the attacker's
     * eye points.
     */
    private static final long HISTORY_MS = 500L;
    private static final int MAX_HISTORY_POSITIONS = 6;
    private static final int MAX_GRID_POSITIONS = 1;
    private static final int MAX_EYE_POSITIONS = 4;
    private static final int MAX_GRID_EYES = 2;
    /**
     * Four fractions per axis give 64 grid points plus the center (65); the three COARSE fractions
     * give 27 plus the center (28).
     */
    private static final double[] GRID = {0.05D, 0.35D, 0.65D, 0.95D};
    private static final double[] COARSE = {0.15D, 0.50D, 0.85D};
    /**
     * Shared across instances and threads. Keyed only by material, so the first solid block seen
     * of a material fixes its result.
     */
    private static final Map<Material, Boolean> OCCLUDING = new ConcurrentHashMap<>();

    private final OculusAI plugin;

    public WallCheck(OculusAI plugin) { this.plugin = plugin; }

    @Override public String id() { return "wall"; }
    @Override public boolean immediate() { return true; }
    /**
     * Read from config on each call rather than cached, like cooldownMs below.
     */
    @Override public boolean testOnly() { return this.plugin.config().checkWallTestOnly(); }
    @Override public long cooldownMs() { return this.plugin.config().checkWallCooldownMs(); }
    @Override public boolean readsBlocks() { return true; }

    @Override
    public CheckResult test(Player attacker, PlayerData data, int targetEntityId) {
        if (!this.plugin.config().wallCheckEnabled()) return CheckResult.pass();
        if (attacker.isDead() || attacker.getGameMode() == GameMode.SPECTATOR || attacker.isInsideVehicle()) return CheckResult.pass();
        if (targetEntityId == attacker.getEntityId()) return CheckResult.pass();
        Player victim = this.findPlayer(targetEntityId);
        // A null victim means the tracker has no player for this id; such targets are judged only
        // if the tracker reports them as player-like.
        if (victim != null) {
            if (victim.isDead() || victim.getGameMode() == GameMode.SPECTATOR
                    || victim.isInvisible() || victim.isInsideVehicle() || !victim.getWorld().equals(attacker.getWorld())) {
                return CheckResult.pass();
            }
        } else if (!this.plugin.tracker().playerLike(targetEntityId)) {
            return CheckResult.pass();
        }
        Location eyeLocation = attacker.getEyeLocation();
        World world = eyeLocation.getWorld();
        // Shifting a block coordinate right by 4 gives its chunk coordinate (16 blocks per chunk);
        // an unloaded chunk at the eye makes the hit pass.
        if (world == null || !world.isChunkLoaded(eyeLocation.getBlockX() >> 4, eyeLocation.getBlockZ() >> 4)) {
            return CheckResult.pass();
        }

        double maxDistance = this.plugin.config().wallCheckMaxDistance();
        Vector eye = eyeLocation.toVector();
        List<BoundingBox> targets = this.targetBoxes(victim, targetEntityId, world, eye, maxDistance);
        if (targets.isEmpty()) return CheckResult.pass();

        // Finds the squared distance to the closest box center; a target within 0.1 blocks of the
        // eye is passed without ray tracing.
        double nearest = Double.MAX_VALUE;
        for (BoundingBox target : targets) {
            nearest = Math.min(nearest, eye.distanceSquared(target.getCenter()));
        }
        if (nearest < MIN_DISTANCE_SQUARED) return CheckResult.pass();

        // The look vector comes from the last yaw and pitch stored in PlayerData, not from the
        // attacker's current location.
        Vector look = this.lookDirection(data);
        List<Vector> eyes = this.eyePositions(attacker, data, world);
        if (this.visible(world, eyes, look, targets, maxDistance)) return CheckResult.pass();
        return CheckResult.cancel(this.plugin.lang().text("check.reason.wall"));
    }

    private Player findPlayer(int entityId) { return this.plugin.tracker().player(entityId); }

    private List<BoundingBox> targetBoxes(Player victim, int targetEntityId, World world, Vector eye, double maxDistance) {
        // Order matters: sampleBoxes keeps the first box plus the last one, so the live victim box
        // (or newest tracked box) goes first.
        List<BoundingBox> boxes = new ArrayList<>(8);
        if (victim != null && victim.getBoundingBox().getHeight() > 0.05D) this.addBox(boxes, victim.getBoundingBox());
        List<EntityTracker.Tracked> history = this.plugin.tracker().recent(targetEntityId);
        long now = System.currentTimeMillis();
        UUID worldId = world.getUID();
        // For a non-player target, the newest usable tracked entry is put first to stand in for
        // the missing live box; the loop below may add it again, but addBox drops exact
        // duplicates.
        if (victim == null) {
            for (int i = history.size() - 1; i >= 0; i--) {
                BoundingBox box = this.trackedBox(history.get(i), worldId, now);
                if (box != null) {
                    this.addBox(boxes, box);
                    break;
                }
            }
        }
        // With 10 history entries, oldest is 4, so entries 4 to 9 are tried, oldest to newest.
        int oldest = Math.max(0, history.size() - MAX_HISTORY_POSITIONS);
        for (int i = oldest; i < history.size(); i++) {
            BoundingBox box = this.trackedBox(history.get(i), worldId, now);
            if (box != null) this.addBox(boxes, box);
        }
        // Keeps only boxes whose center chunk is loaded and within maxDistance plus one block;
        // with maxDistance 3, range is 4 and rangeSquared 16.
        double range = maxDistance + 1D;
        double rangeSquared = range * range;
        List<BoundingBox> close = new ArrayList<>(boxes.size());
        for (BoundingBox box : boxes) {
            int chunkX = ((int) Math.floor(box.getCenterX())) >> 4;
            int chunkZ = ((int) Math.floor(box.getCenterZ())) >> 4;
            if (world.isChunkLoaded(chunkX, chunkZ) && eye.distanceSquared(box.getCenter()) <= rangeSquared) {
                close.add(box);
            }
        }
        return close;
    }

    private BoundingBox trackedBox(EntityTracker.Tracked tracked, UUID worldId, long now) {
        // Returns null for stale, other-world, or non-finite or too-small entries. Otherwise the
        // box stands on y and is centered on x and z: width 0.6 and height 1.8 at (10, 64, 5) give
        // (9.7, 64, 4.7) to (10.3, 65.8, 5.3).
        if (now - tracked.at() > HISTORY_MS || tracked.worldId() == null || !tracked.worldId().equals(worldId)) return null;
        if (!Double.isFinite(tracked.width()) || tracked.width() <= 0.01D || !Double.isFinite(tracked.height()) || tracked.height() <= 0.05D) {
            return null;
        }
        double halfWidth = tracked.width() / 2D;
        return new BoundingBox(tracked.x() - halfWidth, tracked.y(), tracked.z() - halfWidth,
                tracked.x() + halfWidth, tracked.y() + tracked.height(), tracked.z() + halfWidth);
    }

    private void addBox(List<BoundingBox> boxes, BoundingBox sourceBox) {
        BoundingBox box = new BoundingBox(sourceBox.getMinX() - BOX_MARGIN, sourceBox.getMinY() - BOX_MARGIN,
                sourceBox.getMinZ() - BOX_MARGIN, sourceBox.getMaxX() + BOX_MARGIN, sourceBox.getMaxY() + BOX_MARGIN,
                sourceBox.getMaxZ() + BOX_MARGIN);
        // Only exactly equal coordinates count as duplicates; boxes that differ by any amount are
        // all kept.
        for (BoundingBox existing : boxes) {
            if (existing.getMinX() == box.getMinX() && existing.getMinY() == box.getMinY()
                    && existing.getMinZ() == box.getMinZ() && existing.getMaxX() == box.getMaxX()
                    && existing.getMaxY() == box.getMaxY() && existing.getMaxZ() == box.getMaxZ()) return;
        }
        boxes.add(box);
    }

    private List<Vector> eyePositions(Player attacker, PlayerData data, World world) {
        // Index 0 is always the current eye, and visible relies on that to give it the fine grid.
        // Up to four recent tracked positions follow, each raised by the attacker's current eye
        // height.
        List<Vector> eyes = new ArrayList<>(1 + MAX_EYE_POSITIONS);
        Vector current = attacker.getEyeLocation().toVector();
        eyes.add(current);
        double eyeHeight = attacker.getEyeHeight();
        List<EntityTracker.Tracked> history = this.plugin.tracker().recent(data.entityId());
        long now = System.currentTimeMillis();
        UUID worldId = world.getUID();
        int oldest = Math.max(0, history.size() - MAX_EYE_POSITIONS);
        for (int i = oldest; i < history.size(); i++) {
            EntityTracker.Tracked tracked = history.get(i);
            if (now - tracked.at() > HISTORY_MS || tracked.worldId() == null || !tracked.worldId().equals(worldId)) continue;
            Vector position = new Vector(tracked.x(), tracked.y() + eyeHeight, tracked.z());
            // Skips tracked eyes within 0.01 blocks (0.0001 squared) of the current eye, since
            // they would repeat the same rays.
            if (position.distanceSquared(current) < 0.0001D) continue;
            eyes.add(position);
        }
        return eyes;
    }

    private Vector lookDirection(PlayerData data) {
        // Uses yaw 0 as +Z and positive pitch as looking down; yaw 90, pitch 0 gives (-1, 0, 0).
        // The result is a unit vector because horizontal squared plus sin(pitch) squared is 1.
        double yaw = Math.toRadians(data.lastYaw()), pitch = Math.toRadians(data.lastPitch()), horizontal = Math.cos(pitch);
        return new Vector(-horizontal * Math.sin(yaw), -Math.sin(pitch), horizontal * Math.cos(yaw));
    }

    private boolean visible(World world, List<Vector> eyes, Vector look, List<BoundingBox> targets, double maxDistance) {
        // Rays reach two blocks past maxDistance, and boxes or samples farther than that are
        // skipped.
        double rayDistance = maxDistance + 2D;
        double rayDistanceSquared = rayDistance * rayDistance;
        // Eyes standing inside an occluding block are marked blocked and never used; if every eye
        // is blocked, the target is not visible.
        boolean[] blocked = new boolean[eyes.size()];
        boolean any = false;
        for (int eyeIndex = 0; eyeIndex < eyes.size(); eyeIndex++) {
            blocked[eyeIndex] = this.eyeOccluded(world, eyes.get(eyeIndex));
            any |= !blocked[eyeIndex];
        }
        if (!any) return false;

        for (int eyeIndex = 0; eyeIndex < eyes.size(); eyeIndex++) {
            if (blocked[eyeIndex]) continue;
            Vector eye = eyes.get(eyeIndex);
            for (BoundingBox target : targets) {
                if (eye.distanceSquared(target.getCenter()) > rayDistanceSquared) continue;
                // rayTrace returns null when the look ray misses the box within rayDistance;
                // otherwise only the block path up to that hit point is checked.
                RayTraceResult hit = target.rayTrace(eye, look, rayDistance);
                if (hit != null && this.clear(world, eye, hit.getHitPosition())) return true;
            }
        }

        List<SampleBox> sampleBoxes = this.sampleBoxes(targets);
        // The grid fallback uses only the first two eyes: the current eye gets the 65-point grid,
        // and the next eye gets the 28-point grid.
        int gridEyes = Math.min(eyes.size(), MAX_GRID_EYES);
        for (int eyeIndex = 0; eyeIndex < gridEyes; eyeIndex++) {
            if (blocked[eyeIndex]) continue;
            Vector eye = eyes.get(eyeIndex);
            boolean fine = eyeIndex == 0;
            for (SampleBox sampleBox : sampleBoxes) {
                List<Vector> samples = fine ? sampleBox.fine() : sampleBox.coarse();
                for (Vector sample : samples) {
                    if (eye.distanceSquared(sample) > rayDistanceSquared) continue;
                    if (this.clear(world, eye, sample)) return true;
                }
            }
        }
        return false;
    }

    private boolean eyeOccluded(World world, Vector eye) {
        // floor is used because casting truncates toward zero, which would put -0.5 in block 0
        // instead of -1.
        Block block = world.getBlockAt((int) Math.floor(eye.getX()), (int) Math.floor(eye.getY()), (int) Math.floor(eye.getZ()));
        return this.occludes(block);
    }

    private List<SampleBox> sampleBoxes(List<BoundingBox> targets) {
        List<BoundingBox> selected;
        // With two boxes or fewer all are sampled; with five boxes, indices 0 and 4 are sampled.
        if (targets.size() <= 1 + MAX_GRID_POSITIONS) {
            selected = targets;
        } else {
            // The first box plus the most recent ones.
            selected = new ArrayList<>(1 + MAX_GRID_POSITIONS);
            selected.add(targets.get(0));
            for (int i = targets.size() - MAX_GRID_POSITIONS; i < targets.size(); i++) {
                selected.add(targets.get(i));
            }
        }

        List<SampleBox> boxes = new ArrayList<>(selected.size());
        for (BoundingBox target : selected) {
            // Both grids are built for every selected box, although each eye reads only one of
            // them.
            boxes.add(new SampleBox(target, this.samples(target, true), this.samples(target, false)));
        }
        return boxes;
    }

    private List<Vector> samples(BoundingBox box, boolean fine) {
        double[] fractions = fine ? GRID : COARSE;
        List<Vector> vectors = new ArrayList<>(fractions.length * fractions.length * fractions.length + 1);
        // The center is added first, so it is the first point tried for each box.
        vectors.add(box.getCenter());
        for (double yFraction : fractions) for (double xFraction : fractions) for (double zFraction : fractions) {
            vectors.add(new Vector(this.lerp(box.getMinX(), box.getMaxX(), xFraction),
                    this.lerp(box.getMinY(), box.getMaxY(), yFraction), this.lerp(box.getMinZ(), box.getMaxZ(), zFraction)));
        }
        return vectors;
    }

    /**
     * Returns the point that fraction of the way from min to max; 0.35 between 0.0 and 2.0 gives
     * 0.7.
     */
    private double lerp(double min, double max, double amount) { return min + (max - min) * amount; }
    private boolean clear(World world, Vector from, Vector to) { return this.firstOccluder(world, from, to) == null; }

    // Steps through non-occluding blocks until an occluding one is hit or the target point is reached.
    private Block firstOccluder(World world, Vector from, Vector to) {
        Vector direction = to.clone().subtract(from);
        double distance = direction.length();
        // End points within 0.03 blocks of the start count as clear.
        if (distance <= HIT_MARGIN) return null;
        direction.multiply(1D / distance);
        double remaining = distance - HIT_MARGIN;
        Vector currentFrom = from.clone();
        // One Location is reused and moved to each new start point on every pass.
        Location rayFrom = new Location(world, currentFrom.getX(), currentFrom.getY(), currentFrom.getZ());

        for (int pass = 0; pass < MAX_TRANSPARENT_PASSES; pass++) {
            rayFrom.setX(currentFrom.getX());
            rayFrom.setY(currentFrom.getY());
            rayFrom.setZ(currentFrom.getZ());
            // Fluids are ignored, and passable blocks are not skipped, so every block is hit here
            // and judged by occludes.
            RayTraceResult hit = world.rayTraceBlocks(rayFrom, direction, remaining, FluidCollisionMode.NEVER, false);
            if (hit == null || hit.getHitBlock() == null) return null;
            Block block = hit.getHitBlock();
            if (this.occludes(block)) return block;
            Vector hitPosition = hit.getHitPosition();
            double hitDistance = hitPosition.distance(currentFrom);
            // Each pass advances at least one epsilon. With remaining 5 and a hit at 1.2,
            // remaining drops to 3.795, and the next trace starts 0.005 past the hit point.
            if (hitDistance < RAY_EPSILON) hitDistance = RAY_EPSILON;
            remaining -= hitDistance + RAY_EPSILON;
            if (remaining <= 0D) return null;
            currentFrom = hitPosition.add(direction.clone().multiply(RAY_EPSILON));
        }
        return null;
    }

    private boolean occludes(Block block) {
        // Open doors, trapdoors and gates never occlude, and closed ones always do. This is read
        // per block before the material cache, since the state differs between blocks of one
        // material. A barrel is Openable too, but an open barrel is still a solid block.
        if (block.getBlockData() instanceof Openable open && block.getType() != Material.BARREL) return !open.isOpen();
        // Passability also differs between blocks of one material (one snow layer is passable, a
        // full stack is not), so it is read per block too.
        if (block.isPassable()) return false;
        Material material = block.getType();
        // occludesMaterial reads only the type name, so a cached result holds for every block of
        // that material. Concurrent misses just compute and store the same value.
        Boolean cached = OCCLUDING.get(material);
        if (cached != null) return cached;
        boolean result = occludesMaterial(block);
        OCCLUDING.put(material, result);
        return result;
    }

    private static boolean occludesMaterial(Block block) {
        // The listed names are solid but treated as see-through.
        String name = block.getType().name();
        // Returns true for any material not listed; each endsWith test matches every material name
        // carrying that suffix.
        return !(name.equals("GLASS") || name.endsWith("_GLASS") || name.endsWith("GLASS_PANE")
                || name.endsWith("_LEAVES") || name.endsWith("_BARS") || name.endsWith("_FENCE")
                || name.endsWith("_GRATE") || name.endsWith("SPAWNER") || name.endsWith("COPPER_BULB")
                || name.equals("ICE") || name.equals("BLUE_ICE") || name.equals("FROSTED_ICE")
                || name.equals("SLIME_BLOCK") || name.equals("HONEY_BLOCK") || name.equals("BEACON")
                || name.equals("BARRIER") || name.equals("VAULT") || name.equals("LIGHT")
                || name.equals("STRUCTURE_VOID") || name.equals("END_GATEWAY") || name.equals("END_PORTAL")
                || name.equals("NETHER_PORTAL") || name.equals("POWDER_SNOW") || name.equals("BUBBLE_COLUMN"));
    }

    /**
     * Pairs a target box with its precomputed 65 fine and 28 coarse sample points.
     */
    private record SampleBox(BoundingBox box, List<Vector> fine, List<Vector> coarse) {}
}
