package me.everyone.oculusai.npc;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Platform;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * One practice NPC: a player body that exists only as packets, shown to everyone in its world.
 * It turns to the nearest player, swings at one in reach, strafes beside its station unless
 * stationary, and is tracked as player-like every tick so the combat checks and the aim geometry
 * see a target. Its tick runs on the region of its station.
 */
public final class Npc {

    /** A player's hitbox, so the checks measure hits on it as on a real player. */
    private static final double WIDTH = 0.6;
    private static final double HEIGHT = 1.8;
    private static final double EYE = 1.62;
    /** A player's own health, which health -1 in {@link NpcOptions} stands for. */
    private static final double PLAYER_HEALTH = 20.0;
    /** What one hit takes: a stone sword's 5, so a mortal NPC falls on the fourth hit. */
    private static final double HIT_DAMAGE = 5.0;
    /** Players farther than this are not looked at; the NPC faces its station's way instead. */
    private static final double WATCH_RANGE = 16.0;
    /** A player's attack reach. */
    private static final double REACH = 3.0;
    /** Twice a second while someone is in reach, about a player's sword rhythm. */
    private static final int SWING_EVERY = 10;
    /** A player's body is sent to others every second tick, so the strafe steps at that pace. */
    private static final int MOVE_EVERY = 2;
    /** The strafe: 2 blocks to each side of the station, once across and back in 4 seconds. */
    private static final double STRAFE = 2.0;
    private static final int STRAFE_PERIOD = 80;
    /** The body lies on the ground for a second before it is removed, as a player's does. */
    private static final int CORPSE_TICKS = 20;
    /** Then three seconds pass before it stands at its station again. */
    private static final int RESPAWN_TICKS = 60;

    private final OculusAI plugin;
    private final NpcProtocol protocol;
    private final int entityId;
    private final UUID uniqueId;
    private final String name;
    private final Location station;
    private final NpcOptions options;

    /** The players this NPC is shown to, by id. */
    private final Map<UUID, Player> viewers = new ConcurrentHashMap<>();

    private volatile double x;
    private volatile double y;
    private volatile double z;
    private volatile float yaw;
    private volatile float pitch;
    /** The heading last sent, so a look goes out only when it changed, e.g. not while idle. */
    private float sentYaw = Float.NaN;
    private float sentPitch = Float.NaN;
    private double health;
    private volatile boolean alive = true;
    /** Ticks since the NPC died; counts only while it is dead. */
    private int deadFor;
    private long ticks;
    private Platform.Cancellable task;

    Npc(OculusAI plugin, NpcProtocol protocol, int entityId, String name, Location station,
        NpcOptions options) {
        this.plugin = plugin;
        this.protocol = protocol;
        this.entityId = entityId;
        // Derived from the entity id, so the same NPC keeps its tab entry across restarts.
        this.uniqueId = UUID.nameUUIDFromBytes(("oculusai:npc:" + entityId).getBytes(
                StandardCharsets.UTF_8));
        this.name = name;
        this.station = station.clone();
        this.options = options;
        place();
    }

    public int entityId() {
        return entityId;
    }

    public UUID uniqueId() {
        return uniqueId;
    }

    /** The profile name, shown above the head. */
    public String name() {
        return name;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }

    boolean alive() {
        return alive;
    }

    World world() {
        return station.getWorld();
    }

    /** Starts the tick on the station's region. */
    void start() {
        task = plugin.platform().regionRepeating(station, 1L, 1L, this::tick);
    }

    /** Stops the tick and takes the NPC away from every viewer and from the tracker. */
    void remove() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        for (Player viewer : viewers.values()) {
            if (viewer.isOnline()) protocol.despawn(viewer, this);
        }
        viewers.clear();
        plugin.tracker().forget(entityId);
    }

    /** Whether the player currently has this NPC shown. */
    boolean shownTo(Player player) {
        return viewers.containsKey(player.getUniqueId());
    }

    /** Sends the viewer the tab name again, with the prefix their pack state calls for now. */
    void refreshTab(Player viewer) {
        if (shownTo(viewer) && alive) protocol.tabName(viewer, this, tabName(viewer));
    }

    /**
     * Forgets a viewer without packets, for a client that dropped its entities itself: after a
     * respawn the next tick shows the NPC to them again.
     */
    void forget(Player viewer) {
        viewers.remove(viewer.getUniqueId());
    }

    /** An attack from {@code attacker} that no check cancelled. */
    void hit(Player attacker) {
        if (!alive || !shownTo(attacker)) return;
        for (Player viewer : viewers.values()) protocol.hurt(viewer, this);
        if (options.invulnerable()) return;
        health -= HIT_DAMAGE;
        if (health > 0) return;
        alive = false;
        deadFor = 0;
        // A dead body is no target: hits on it are not checked or counted.
        plugin.tracker().forget(entityId);
        for (Player viewer : viewers.values()) protocol.death(viewer, this);
    }

    private void tick() {
        ticks++;
        World world = world();
        if (!alive) {
            deadFor++;
            if (deadFor == CORPSE_TICKS) {
                for (Player viewer : viewers.values()) {
                    if (viewer.isOnline()) protocol.despawn(viewer, this);
                }
                // Cleared, so the next tick after the respawn shows it to everyone afresh.
                viewers.clear();
            } else if (deadFor >= CORPSE_TICKS + RESPAWN_TICKS) {
                place();
                alive = true;
            }
            return;
        }
        syncViewers(world);
        Player target = nearest(world);
        if (!options.stationary() && ticks % MOVE_EVERY == 0) strafe();
        face(target);
        if (yaw != sentYaw || pitch != sentPitch) {
            sentYaw = yaw;
            sentPitch = pitch;
            for (Player viewer : viewers.values()) protocol.look(viewer, this);
        }
        if (target != null && ticks % SWING_EVERY == 0
                && distanceSquared(target.getLocation()) <= REACH * REACH) {
            for (Player viewer : viewers.values()) protocol.swing(viewer, this);
        }
        // Every tick, so the tracker's one-second history always has this NPC's recent boxes.
        plugin.tracker().track(entityId, x, y, z, WIDTH, HEIGHT, true, world);
    }

    /** Shows the NPC to players new in its world and hides it from those who left. */
    private void syncViewers(World world) {
        for (Player player : world.getPlayers()) {
            if (viewers.putIfAbsent(player.getUniqueId(), player) == null) {
                protocol.spawn(player, this, tabName(player));
                protocol.equip(player, this);
            }
        }
        for (Map.Entry<UUID, Player> entry : viewers.entrySet()) {
            Player viewer = entry.getValue();
            if (!viewer.isOnline()) {
                viewers.remove(entry.getKey());
            } else if (!world.equals(viewer.getWorld())) {
                viewers.remove(entry.getKey());
                protocol.despawn(viewer, this);
            }
        }
    }

    /** The nearest player in watch range who can be fought, or null. */
    private Player nearest(World world) {
        Player best = null;
        double bestDistance = WATCH_RANGE * WATCH_RANGE;
        for (Player player : world.getPlayers()) {
            if (player.isDead() || player.getGameMode() == GameMode.SPECTATOR) continue;
            double distance = distanceSquared(player.getLocation());
            if (distance <= bestDistance) {
                best = player;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Turns to the target's eyes, or back to the station's heading when there is none. */
    private void face(Player target) {
        if (target == null) {
            yaw = station.getYaw();
            pitch = 0.0F;
            return;
        }
        Location eye = target.getEyeLocation();
        double dx = eye.getX() - x;
        double dy = eye.getY() - (y + EYE);
        double dz = eye.getZ() - z;
        // Yaw 0 looks toward +z and 90 toward -x, so a target due east (dx > 0) gives -90.
        yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
    }

    /** Moves along the station's z line, e.g. from z + 0 out to z + 2 in the first 20 ticks. */
    private void strafe() {
        double offset = STRAFE * Math.sin(2 * Math.PI * (ticks % STRAFE_PERIOD) / STRAFE_PERIOD);
        double nextZ = station.getZ() + offset;
        for (Player viewer : viewers.values()) protocol.move(viewer, this, x, y, nextZ);
        z = nextZ;
    }

    /** Back to the station at full health, as at the start. */
    private void place() {
        x = station.getX();
        y = station.getY();
        z = station.getZ();
        yaw = station.getYaw();
        pitch = station.getPitch();
        health = options.health() < 0 ? PLAYER_HEALTH : options.health();
        ticks = 0;
    }

    private double distanceSquared(Location location) {
        double dx = location.getX() - x;
        double dy = location.getY() - y;
        double dz = location.getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The tab-list name: the bot glyph or {@code [BOT]} for this viewer, then the kind. */
    String tabName(Player viewer) {
        String kind = plugin.lang().text(options.invulnerable() ? "npc.kind.endless" : "npc.kind.mortal");
        return plugin.resourcePack().botPrefix(viewer)
                + plugin.lang().text("npc.tab-name", Map.of("name", name, "kind", kind));
    }
}
