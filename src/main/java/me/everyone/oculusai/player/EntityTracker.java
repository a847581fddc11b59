package me.everyone.oculusai.player;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Platform;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.core.TickLoop;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Positions of players and other tracked entities, sampled from the server's
 * own game state.
 */
public final class EntityTracker implements Service {

    /** Eye height as a fraction of the body height. */
    private static final double EYE_RATIO = 0.90;

    /** How far back the position history reaches, and its size limit. */
    private static final long HISTORY_MS = 1000;
    /**
     * Sampling runs once per tick (20 per second), so 20 entries cover about the same 1000 ms.
     */
    private static final int HISTORY_CAP = 20;

    private final OculusAI plugin;

    /** Position, size and world of an entity at one moment. */
    public record Tracked(double x, double y, double z, double width, double height,
                          boolean playerLike, UUID worldId, long at) {

        /** The middle of the hitbox. */
        public double centreY() {
            // For example, y=64 with height 1.8 gives 64.9.
            return y + height / 2.0;
        }
    }

    /**
     * This map holds the latest entry per entity id. Sampling tasks write it while packet
     * listeners read it.
     */
    private final Map<Integer, Tracked> tracked = new ConcurrentHashMap<>();

    /** Recent positions per entity, oldest first. */
    private final Map<Integer, Deque<Tracked>> history = new ConcurrentHashMap<>();

    /** The sampled players, keyed by entity id. */
    private final Map<Integer, Player> players = new ConcurrentHashMap<>();

    private TickLoop.Handle task;

    /** One repeating sampling task per player on Folia. */
    private final Map<UUID, Platform.Cancellable> followers =
            new ConcurrentHashMap<>();

    public EntityTracker(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        if (plugin.platform().folia()) {
            // Folia has no global tick: each online player gets their own loop.
            for (var player : plugin.getServer().getOnlinePlayers()) follow(player);
            return;
        }

        // Every tick, each online player is sampled on the global loop.
        task = plugin.ticks().every(1L, this::sample);
    }

    /**
     * Starts sampling for a player on Folia, on the task scheduled for that
     * entity. Replaces any loop already running for them; does nothing
     * elsewhere, where the global loop covers every player.
     */
    public void follow(Player player) {
        if (!plugin.platform().folia() || player == null) return;

        // The old loop is cancelled before the new one is stored, so each player has at most one
        // loop.
        var stale = followers.remove(player.getUniqueId());
        if (stale != null) stale.cancel();

        followers.put(player.getUniqueId(),
                plugin.platform().entityRepeating(player, 1, 1, () -> sample(player)));
    }

    /** Stops a player's own sampling loop. */
    public void unfollow(Player player) {
        if (player == null) return;

        var loop = followers.remove(player.getUniqueId());
        if (loop != null) loop.cancel();
    }

    @Override
    public void disable() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        followers.values().forEach(Platform.Cancellable::cancel);
        followers.clear();
        tracked.clear();
        history.clear();
        players.clear();
    }

    private void sample() {
        for (var player : plugin.getServer().getOnlinePlayers()) sample(player);
    }

    private void sample(Player player) {
        var loc = player.getLocation();
        var world = loc.getWorld();
        if (world == null) return;

        // Kept so that player(entityId) can resolve an id back to the player.
        players.put(player.getEntityId(), player);

        remember(player.getEntityId(), new Tracked(loc.getX(), loc.getY(), loc.getZ(),
                player.getWidth(), player.getHeight(), true, world.getUID(),
                System.currentTimeMillis()));
    }

    /** Records (or refreshes) an entity's position. */
    public void track(int entityId, double x, double y, double z, double width, double height,
                      boolean playerLike, World world) {
        if (world == null) return;

        remember(entityId, new Tracked(x, y, z, width, height, playerLike, world.getUID(),
                System.currentTimeMillis()));
    }

    /**
     * {@link #track(int, double, double, double, double, double, boolean, World)}
     * for player-like entities.
     */
    public void track(int entityId, double x, double y, double z, double width, double height,
                      World world) {
        track(entityId, x, y, z, width, height, true, world);
    }

    private void remember(int entityId, Tracked entry) {
        tracked.put(entityId, entry);

        var ring = history.computeIfAbsent(entityId, id -> new ArrayDeque<>());
        // ArrayDeque is not thread-safe. Writers and recent() both lock on the deque itself.
        synchronized (ring) {
            ring.addLast(entry);

            // The cutoff is measured from the newest entry, not from the clock. With the newest at
            // 5000 ms, anything before 4000 ms goes, as does anything beyond 20 entries. The
            // newest entry always stays.
            long cutoff = entry.at() - HISTORY_MS;
            while (ring.size() > 1
                    && (ring.peekFirst().at() < cutoff || ring.size() > HISTORY_CAP)) {
                ring.removeFirst();
            }
        }
    }

    /** Whether this entity is tracked as player-like. */
    public boolean playerLike(int entityId) {
        var entry = tracked.get(entityId);
        return entry != null && entry.playerLike();
    }

    /** Recent positions, oldest first. */
    public List<Tracked> recent(int entityId) {
        var ring = history.get(entityId);
        if (ring == null) return List.of();

        // Entries older than the history window are trimmed on read.
        long cutoff = System.currentTimeMillis() - HISTORY_MS;
        synchronized (ring) {
            while (!ring.isEmpty() && ring.peekFirst().at() < cutoff) ring.removeFirst();
            return List.copyOf(ring);
        }
    }

    /**
     * This clears every map for the id. A Folia follower loop is stopped only by unfollow.
     */
    public void forget(int entityId) {
        tracked.remove(entityId);
        history.remove(entityId);
        players.remove(entityId);
    }

    /** The sampled player with this entity id, but only while still online. */
    public Player player(int entityId) {
        var player = players.get(entityId);
        // The map keeps Player references until forget is called, so offline players are filtered
        // out here.
        return (player != null && player.isOnline()) ? player : null;
    }

    public Tracked get(int entityId) {
        return tracked.get(entityId);
    }

    /** A tracked entity and its distance from a reference point. */
    public record Near(int entityId, Tracked entry, double distance) {}

    /**
     * Player-like entities in the same world within maxBlocks of {@code self}'s eye.
     */
    public int countPlayerLike(Tracked self, int selfId, double maxBlocks) {
        if (self == null) return 0;

        // Squared distances avoid a square root per candidate. For example, maxBlocks 6 gives a
        // limit of 36.
        double limitSq = maxBlocks * maxBlocks;
        int count = 0;

        for (var candidate : tracked.entrySet()) {
            int entityId = candidate.getKey();
            if (entityId == selfId) continue;

            var other = candidate.getValue();
            // Entities that are not player-like, or are in another world, never count.
            if (!other.playerLike() || !other.worldId().equals(self.worldId())) continue;

            // The eye sits at height times EYE_RATIO. For height 1.8 that is 1.62 above the feet.
            double dx = other.x() - self.x();
            // From self's eye to the other's hitbox centre.
            double dy = other.centreY() - (self.y() + self.height() * EYE_RATIO);
            double dz = other.z() - self.z();

            if (dx * dx + dy * dy + dz * dz <= limitSq) count++;
        }

        return count;
    }

    /** The nearest player-like entity in the same world within maxBlocks, or null. */
    public Near nearestPlayerLike(Tracked self, int selfId, double maxBlocks) {
        if (self == null) return null;

        double limitSq = maxBlocks * maxBlocks;
        Near best = null;

        for (var candidate : tracked.entrySet()) {
            int entityId = candidate.getKey();
            if (entityId == selfId) continue;

            var other = candidate.getValue();
            if (!other.playerLike() || !other.worldId().equals(self.worldId())) continue;

            double dx = other.x() - self.x();
            double dy = other.centreY() - (self.y() + self.height() * EYE_RATIO);
            double dz = other.z() - self.z();

            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq > limitSq) continue;
            // The comparison is strict, so on a tie the first candidate found is kept. The
            // distance is stored unsquared, so it is squared again for the comparison.
            if (best != null && distSq >= best.distance() * best.distance()) continue;

            best = new Near(entityId, other, Math.sqrt(distSq));
        }

        return best;
    }

    public void forget(Player player) {
        forget(player.getEntityId());
    }
}
