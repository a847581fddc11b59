package me.everyone.oculusai.storage.replay;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Platform;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.core.TickLoop;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Keeps a rolling window of what happened around each player in combat, and uploads it alongside
 * the verdict that explains it — so a flag can be reviewed without anyone standing next to the
 * player.
 *
 * <p>Values are sampled every tick into a bounded ring of compact frames per player, and rounded
 * when the replay is serialised.
 */
public final class ReplayRecorder implements Service {

    /**
     * Upper bound on actors per frame, each written as eight values.
     */
    private static final int MAX_ACTORS = 24;

    /**
     * Sent as "format" so the viewer can tell payload layouts apart.
     */
    private static final int FORMAT_VERSION = 1;

    private final OculusAI plugin;
    /**
     * A buffer exists only while its player is in combat. Its presence is what lets note() accept
     * hits. Each deque is guarded by its own monitor.
     */
    private final Map<UUID, Deque<ReplayFrame>> buffers = new ConcurrentHashMap<>();
    /** Hits that landed between ticks, drained onto the next frame. */
    private final Map<UUID, ConcurrentLinkedQueue<ReplayFrame.Hit>> pending = new ConcurrentHashMap<>();
    /**
     * Per-combat frame counter starting at 1. It is removed with the buffer, so the next combat
     * starts at 1 again.
     */
    private final Map<UUID, Integer> ticks = new ConcurrentHashMap<>();
    /** Per-player sampling tasks on Folia. */
    private final Map<UUID, Platform.Cancellable> followers = new ConcurrentHashMap<>();

    /**
     * Set only off Folia. On Folia the per-player tasks in followers do the sampling instead.
     */
    private TickLoop.Handle task;
    private ReplayListener listener;

    public ReplayRecorder(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        // With replay off, nothing is registered. follow() and note() check the same flag, so they
        // stay inert too.
        if (!plugin.config().replayEnabled()) {
            return;
        }
        listener = new ReplayListener(plugin);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);

        if (plugin.platform().folia()) {
            // Folia sampling is per-player so position is read on its own region. Start every
            // online player immediately.
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                follow(online);
            }
            return;
        }

        // One global task samples every player once per tick.
        task = plugin.ticks().every(1L, this::sampleAll);
    }

    @Override
    public void disable() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (listener != null) {
            HandlerList.unregisterAll(listener);
            listener = null;
        }
        // Captures in progress work from their own frozen copy, so clearing these maps does not
        // disturb them.
        followers.values().forEach(Platform.Cancellable::cancel);
        followers.clear();
        buffers.clear();
        pending.clear();
        ticks.clear();
    }

    @Override
    public void reload() {
        // Pick up replay-toggle and seconds changes without a restart. Buffers are cleared on
        // disable, so an off-toggle frees their memory.
        disable();
        enable();
    }

    /**
     * Start sampling one player on their own region. Folia only — a no-op elsewhere, where the
     * single global task covers everyone.
     */
    public void follow(Player player) {
        if (!plugin.config().replayEnabled() || !plugin.platform().folia() || player == null) {
            return;
        }
        // The previous task is cancelled first. Two samplers for one player would add two frames
        // and two counter steps per tick.
        Platform.Cancellable previous = followers.remove(player.getUniqueId());
        if (previous != null) {
            previous.cancel();
        }
        followers.put(
                player.getUniqueId(),
                plugin.platform().entityRepeating(player, 1L, 1L, () -> sample(player)));
    }

    /** Stop sampling one player and cancel their task. */
    public void unfollow(Player player) {
        if (player == null) {
            return;
        }
        Platform.Cancellable task = followers.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Drops buffered data only. A Folia sampling task keeps running until unfollow() is called.
     */
    public void forget(UUID uuid) {
        buffers.remove(uuid);
        pending.remove(uuid);
        ticks.remove(uuid);
    }

    /** Record a hit the suspect was part of, onto their next frame. */
    void note(UUID suspect, ReplayFrame.Hit hit) {
        // A hit that arrives before the player's first in-combat sample finds no buffer and is
        // lost.
        if (!plugin.config().replayEnabled() || !buffers.containsKey(suspect)) {
            return;
        }
        pending.computeIfAbsent(suspect, k -> new ConcurrentLinkedQueue<>()).add(hit);
    }

    private void sampleAll() {
        for (PlayerData data : plugin.data().all()) {
            Player player = data.player();
            if (player != null && player.isOnline()) {
                sample(player);
            }
        }
    }

    private void sample(Player player) {
        PlayerData data = plugin.data().get(player);
        if (data == null || !player.isOnline()) {
            return;
        }

        // Only combat is recorded. When combat ends the buffer is discarded along with its
        // pending hits and tick counter.
        if (!data.inCombat(plugin.config().replayCombatMs())) {
            // Pending hits and the counter are cleared only when a buffer actually existed.
            if (buffers.remove(player.getUniqueId()) != null) {
                pending.remove(player.getUniqueId());
                ticks.remove(player.getUniqueId());
            }
            return;
        }
        // A bypassed player gets no new frames. A buffer they already had is kept as it was.
        if (plugin.bypass().isBypassed(player)) {
            return;
        }

        UUID uuid = player.getUniqueId();
        // One frame per tick. For example, 15 seconds gives 300 frames. The floor of 20 frames
        // holds even when the configured seconds are zero or negative.
        int limit = Math.max(20, plugin.config().replaySeconds() * 20);
        Deque<ReplayFrame> buffer = buffers.computeIfAbsent(uuid, k -> new ArrayDeque<>());
        // merge creates the counter at 1 on the first sample of a combat.
        int tick = ticks.merge(uuid, 1, Integer::sum);

        Location where = player.getLocation();
        int flags = 0;
        if (player.isSprinting()) {
            flags |= ReplayFrame.FLAG_SPRINTING;
        }
        if (player.isSneaking()) {
            flags |= ReplayFrame.FLAG_SNEAKING;
        }
        if (player.isOnGround()) {
            flags |= ReplayFrame.FLAG_ON_GROUND;
        }
        // isLiquid() is true for any liquid, lava included.
        if (player.getLocation().getBlock().isLiquid()) {
            flags |= ReplayFrame.FLAG_IN_LIQUID;
        }

        ReplayFrame frame = new ReplayFrame(
                tick,
                where.getX(), where.getY(), where.getZ(), where.getYaw(), where.getPitch(),
                flags,
                data.probability(),
                data.buffer(),
                actors(player),
                drain(uuid));

        // The frame is built outside the lock — it costs real time — and only appending is inside.
        synchronized (buffer) {
            buffer.addLast(frame);
            // The limit is read on every sample, so lowering it shrinks an existing buffer on the
            // next tick.
            while (buffer.size() > limit) {
                buffer.removeFirst();
            }
        }
    }

    private List<ReplayFrame.Hit> drain(UUID uuid) {
        ConcurrentLinkedQueue<ReplayFrame.Hit> queue = pending.get(uuid);
        // The common case of no hits returns without allocating.
        if (queue == null || queue.isEmpty()) {
            return List.of();
        }
        List<ReplayFrame.Hit> hits = new ArrayList<>(2);
        ReplayFrame.Hit hit;
        // Hits added after the queue empties stay queued for the next frame.
        while ((hit = queue.poll()) != null) {
            hits.add(hit);
        }
        return List.copyOf(hits);
    }

    /**
     * Who was near enough to matter. Capped, because this runs every tick and an area can hold an
     * arbitrary number of entities.
     */
    private List<ReplayFrame.Actor> actors(Player player) {
        double radius = plugin.config().replayRadius();
        List<ReplayFrame.Actor> actors = new ArrayList<>();
        try {
            // The three arguments are half-extents, so the search covers a box 2 × radius wide,
            // not a sphere.
            for (Entity entity : player.getNearbyEntities(radius, radius, radius)) {
                if (actors.size() >= MAX_ACTORS) {
                    break;
                }
                // Location is read here, on the suspect's sampling thread, rather than later.
                Location at = entity.getLocation();
                // Non-living entities are written with health 0.
                double health = entity instanceof LivingEntity living ? living.getHealth() : 0.0;
                actors.add(new ReplayFrame.Actor(
                        entity.getEntityId(),
                        types.index(entity.getType().name()),
                        at.getX(), at.getY(), at.getZ(),
                        at.getYaw(), at.getPitch(),
                        health));
            }
        } catch (RuntimeException ignored) {
            // getNearbyEntities touches every chunk in the radius, and a suspect near a region edge
            // can try to read across it. The frame is kept without actors rather than letting the
            // exception unwind the sampling loop.
            return List.of();
        }
        return List.copyOf(actors);
    }

    // -- types ---------------------------------------------------------------------------------

    /**
     * Entity types become indices in one shared table, sent with each replay, so a type name is
     * sent once rather than on every actor row.
     */
    private final TypeTable types = new TypeTable();

    private static final class TypeTable {
        /**
         * Indices are never removed, and the table outlives disable(). An index means the same
         * type for as long as this recorder exists.
         */
        private final Map<String, Integer> indices = new LinkedHashMap<>();

        /**
         * Synchronised because Folia samples players on several region threads at once.
         */
        synchronized int index(String name) {
            Integer known = indices.get(name);
            if (known != null) {
                return known;
            }
            // Indices are handed out 0, 1, 2 in insertion order, which LinkedHashMap preserves for
            // toJson().
            int assigned = indices.size();
            indices.put(name, assigned);
            return assigned;
        }

        synchronized JsonArray toJson() {
            JsonArray array = new JsonArray();
            // Array position i holds the name for index i. The whole table goes with every replay.
            indices.keySet().forEach(array::add);
            return array;
        }
    }

    // -- upload --------------------------------------------------------------------------------

    /**
     * Upload the buffered window around a flag, if the player has one.
     */
    public void capture(PlayerData data, String kind) {
        if (!plugin.config().replayEnabled()) {
            return;
        }
        Player player = data.player();
        // Nothing is uploaded for an offline player.
        if (player == null || !player.isOnline()) {
            return;
        }
        Deque<ReplayFrame> buffer = buffers.get(data.uuid());
        if (buffer == null) {
            return;
        }

        // Snapshot under the buffer's own lock, then build the JSON outside it, so sampling is
        // not blocked during the build and the build never sees the deque change underneath it.
        List<ReplayFrame> frozen;
        synchronized (buffer) {
            if (buffer.isEmpty()) {
                return;
            }
            // Frames are immutable records holding immutable lists, so this shallow copy is
            // enough.
            frozen = List.copyOf(buffer);
        }

        // The build reads terrain of the player's world, so it runs on the player's thread; the
        // result is then handed to the upload.
        plugin.platform().onEntity(player, () -> {
            JsonObject payload = build(data, player, kind, frozen);
            // Null means the payload stayed over the size limit even after trimming.
            if (payload == null) {
                return;
            }

            plugin.api().uploadReplay(payload).thenAccept(response -> {
                if (response == null) {
                    plugin.getLogger().warning("Replay for " + data.name()
                            + " was not accepted by the service");
                    return;
                }
                // A response without an id is logged with an empty one.
                String id = response.has("id") ? response.get("id").getAsString() : "";
                plugin.getLogger().info("Replay of " + data.name() + " stored as " + id);
            });
        });
    }

    private JsonObject build(PlayerData data, Player player, String kind, List<ReplayFrame> frames) {
        JsonObject out = new JsonObject();
        out.addProperty("format", FORMAT_VERSION);
        out.addProperty("player", data.name());
        out.addProperty("uuid", data.uuid().toString());
        out.addProperty("kind", kind);
        out.addProperty("probability", round(data.probability(), 4));
        out.addProperty("buffer", round(data.buffer(), 3));
        // Capture time in milliseconds, not the time of any frame.
        out.addProperty("at", System.currentTimeMillis());
        // The world and radius travel with the replay so the viewer knows what terrain was sent.
        out.addProperty("world", player.getWorld().getName());
        out.addProperty("radius", plugin.config().replayRadius());
        // Lets the viewer pick the suspect out of actor and hit rows by entity id.
        out.addProperty("self_id", player.getEntityId());

        // Block geometry around the whole window.
        try {
            // Path the suspect walked across the window, ending at their current position.
            List<double[]> path = new ArrayList<>(frames.size());
            for (ReplayFrame frame : frames) {
                path.add(new double[] {frame.x(), frame.y(), frame.z()});
            }
            // One point beyond the last frame, at the current position, so terrain reaches where
            // the player stands now.
            path.add(new double[] {
            	player.getLocation().getX(),
            	player.getLocation().getY(),
            	player.getLocation().getZ()
            });

            // Folia: only read chunks the current thread owns. Off Folia this is null.
            World world = player.getWorld();
            SceneCapture.ChunkFilter readable = plugin.platform().folia()
                    ? (cx, cz) -> plugin.platform().owns(world, cx, cz) : null;

            JsonObject terrain = SceneCapture.terrain(
                    world, path,
                    plugin.config().replayRadius(), readable);
            // Null terrain is simply left out of the payload.
            if (terrain != null) {
                out.add("terrain", terrain);
            }
        } catch (RuntimeException e) {
            // Terrain is context, never evidence. A failed chunk read must not discard the frames.
            plugin.getLogger().fine("Replay terrain for " + data.name()
                    + " could not be read: " + e.getMessage());
        }

        JsonArray rows = new JsonArray();
        for (ReplayFrame frame : frames) {
            rows.add(frameJson(frame));
        }
        out.add("frames", rows);
        out.add("types", types.toJson());

        // Names of every player who could have been drawn, captured now because entity ids are
        // reused later.
        out.add("names", names(player, frames));

        // Enforce the configured size limit.
        int limit = plugin.config().replayMaxKb() * 1024;
        String encoded = out.toString();
        if (encoded.length() <= limit) {
            return out;
        }

        // Terrain is shed first; only then are frames removed from the oldest end, keeping at
        // least twenty.
        out.remove("terrain");
        // rows is the same array held under "frames", so removing from it shrinks the output. The
        // payload is re-serialised on every pass.
        while (out.toString().length() > limit && rows.size() > 20) {
            rows.remove(0);
        }
        encoded = out.toString();
        // Still over the limit with terrain gone and 20 frames left, so the replay is dropped
        // entirely.
        if (encoded.length() > limit) {
            plugin.getLogger().warning("Replay of " + data.name() + " is over "
                    + plugin.config().replayMaxKb() + " KB even trimmed; dropped");
            return null;
        }
        return out;
    }

    private JsonObject frameJson(ReplayFrame frame) {
        JsonObject out = new JsonObject();
        // The per-combat counter, not a server tick number.
        out.addProperty("t", frame.tick());

        // Layout: x, y, z to three places, yaw and pitch to two, then the flag bits.
        JsonArray self = new JsonArray();
        self.add(round(frame.x(), 3));
        self.add(round(frame.y(), 3));
        self.add(round(frame.z(), 3));
        self.add(round(frame.yaw(), 2));
        self.add(round(frame.pitch(), 2));
        self.add(frame.flags());
        out.add("s", self);

        out.addProperty("p", round(frame.probability(), 4));
        out.addProperty("b", round(frame.buffer(), 3));

        // Empty actor and hit lists are omitted rather than sent empty, so an absent key means
        // none.
        if (!frame.actors().isEmpty()) {
            JsonArray actors = new JsonArray();
            for (ReplayFrame.Actor actor : frame.actors()) {
                JsonArray row = new JsonArray();
                row.add(actor.id());
                row.add(actor.type());
                row.add(round(actor.x(), 3));
                row.add(round(actor.y(), 3));
                row.add(round(actor.z(), 3));
                row.add(round(actor.yaw(), 2));
                row.add(round(actor.pitch(), 2));
                row.add(round(actor.health(), 1));
                actors.add(row);
            }
            out.add("a", actors);
        }

        if (!frame.hits().isEmpty()) {
            JsonArray hits = new JsonArray();
            for (ReplayFrame.Hit hit : frame.hits()) {
                JsonArray row = new JsonArray();
                row.add(hit.attacker());
                row.add(hit.victim());
                // The crit flag is written as 1 or 0.
                row.add(hit.crit() ? 1 : 0);
                row.add(round(hit.damage(), 2));
                hits.add(row);
            }
            out.add("h", hits);
        }
        return out;
    }

    /**
     * Every player entity id that appears in the replay, with the name it held <em>at capture
     * time</em>, since those ids may belong to other players later.
     */
    private JsonObject names(Player suspect, List<ReplayFrame> frames) {
        JsonObject out = new JsonObject();
        // The suspect is always named, even in frames with no actors.
        out.addProperty(Integer.toString(suspect.getEntityId()), suspect.getName());
        Set<Integer> seen = new HashSet<>();
        for (ReplayFrame frame : frames) {
            for (ReplayFrame.Actor actor : frame.actors()) {
                // Each id is resolved once, however many frames it appears in.
                if (!seen.add(actor.id())) {
                    continue;
                }
                // Only players tracked in plugin.data() at capture time get names. Other entities
                // and players who have left stay unnamed.
                Player named = playerById(actor.id());
                if (named != null) {
                    out.addProperty(Integer.toString(actor.id()), named.getName());
                }
            }
        }
        return out;
    }

    private Player playerById(int entityId) {
        for (PlayerData data : plugin.data().all()) {
            if (data.entityId() == entityId) {
                return data.player();
            }
        }
        return null;
    }

    /** Round for transmission; NaN and infinity become zero. */
    private static double round(double value, int places) {
        // JSON has no NaN or infinity, so these are written as 0.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0.0;
        }
        double scale = Math.pow(10, places);
        // For example, round(1.23456, 3) scales to 1234.56, rounds to 1235, and returns 1.235.
        return Math.round(value * scale) / scale;
    }
}
