package me.everyone.oculusai.detection.crystal;

import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Listens for end-crystal and respawn-anchor activity and feeds each player's {@link CrystalTimeline}.
 *
 * <p>Damage from a crystal is credited to the player who last hit that crystal.
 */
public final class Crystals implements Service, Listener {

    private final OculusAI plugin;

    /** crystal UUID -> the player who last hit it, and when. */
    private final Map<UUID, Breaker> breakers = new ConcurrentHashMap<>();

    /**
     * A crystal's damage is credited only if that crystal was hit within the last 5,000 ms. Older
     * hits count as unknown, so the damage goes to no one.
     */
    private static final long BREAKER_MS = 5_000;

    /** Ceiling above which expired breaker entries are swept. Between sweeps the map may grow. */
    private static final int BREAKER_LIMIT = 4_096;

    private record Breaker(UUID player, long at) {}

    /** A recent respawn-anchor detonation, kept briefly so its blast damage can be attributed. */
    private record Detonation(UUID player, String world, double x, double y, double z, long at) {}

    /** Recent detonations. A player can stand next to several anchors, so attribute by place and time. */
    private final Deque<Detonation> detonations = new ConcurrentLinkedDeque<>();

    /**
     * Blast damage is matched only to a detonation clicked within the last 1,500 ms.
     */
    private static final long DETONATION_MS = 1_500;
    /**
     * The range is a box checked per axis, not a sphere. Within 12 on each of x, y and z, a corner
     * of the box lies about 20.8 blocks away (12 × √3).
     */
    private static final double DETONATION_RANGE = 12;

    public Crystals(final OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
        breakers.clear();
        detonations.clear();
        // The anchor registry lives statically on CrystalTimeline, so it outlives this instance
        // unless it is cleared here.
        CrystalTimeline.clearAnchors();
    }

    /**
     * Null when the player has no PlayerData. Every handler stops there, so such players are never
     * recorded.
     */
    private CrystalTimeline timeline(final Player player) {
        final PlayerData data = plugin.data().get(player);
        return data == null ? null : data.crystal();
    }

    // ---- placement ----

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(final PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        final ItemStack item = event.getItem();
        final Block block = event.getClickedBlock();
        if (item == null || item.getType() != Material.END_CRYSTAL || block == null) return;

        final Material on = block.getType();
        // End crystals can only be placed on obsidian or bedrock, so clicks on other blocks are
        // not placements.
        if (on != Material.OBSIDIAN && on != Material.BEDROCK) return;

        final CrystalTimeline timeline = timeline(event.getPlayer());
        if (timeline == null) return;
        // The block corner plus (0.5, 1, 0.5) is the middle of the top face, where the crystal
        // appears.
        final Location spawn = block.getLocation().add(0.5, 1.0, 0.5);

        // Aim and reach at the moment the crystal is placed, measured on the click itself.
        timeline.placed(angle(event.getPlayer(), spawn), distance(event.getPlayer(), spawn));
    }

    // ---- breaking and damage attribution ----

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(final EntityDamageByEntityEvent event) {
        final Entity target = event.getEntity();

        if (target instanceof EnderCrystal crystal) {
            // A projectile is traced back to the player who shot it. Anything else, including a
            // projectile without a player shooter, is ignored.
            final Player hitter = playerOf(event.getDamager());
            if (hitter == null) return;
            // This is recorded before the timeline lookup, so the hitter is known even when they
            // have no data yet.
            remember(crystal.getUniqueId(), hitter.getUniqueId());

            final CrystalTimeline timeline = timeline(hitter);
            if (timeline == null) return;

            // A direct hit on a crystal the player has never looked at.
            // Only a direct hit counts; a projectile does not.
            if (event.getDamager() == hitter && timeline.hitBeforeSeen(crystal.getEntityId())) {
                final PlayerData data = plugin.data().get(hitter);
                if (data != null) plugin.checks().onCrystalUnseenHit(data);
            }

            // Aim one block above the entity's position, towards the body of the crystal rather
            // than its feet.
            final Location centre = crystal.getLocation().add(0, 1, 0);
            timeline.broken(angle(hitter, centre), distance(hitter, centre));
            // The crystal branch returns here, so the attribution branch below only sees damage to
            // non-crystals.
            return;
        }

        // A player hurt by a crystal: credit the player who last hit that crystal.
        if (event.getDamager() instanceof EnderCrystal crystal && target instanceof Player hurt) {
            final Breaker breaker = breakers.get(crystal.getUniqueId());
            if (breaker == null || System.currentTimeMillis() - breaker.at() > BREAKER_MS) return;
            final Player dealer = plugin.getServer().getPlayer(breaker.player());
            if (dealer == null) return;
            final CrystalTimeline timeline = timeline(dealer);
            if (timeline == null) return;

            // A blast that hurts its own breaker counts as damage taken. Any other victim counts
            // as damage dealt. Both are recorded on the breaker's timeline.
            if (dealer.getUniqueId().equals(hurt.getUniqueId())) {
                timeline.damageTaken(event.getFinalDamage());
            } else {
                timeline.damageDealt(event.getFinalDamage());
            }
        }
    }

    // ---- respawn anchors ----

    /** Aim and reach when a respawn anchor is placed. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAnchorPlace(final BlockPlaceEvent event) {
        if (event.getBlockPlaced().getType() != Material.RESPAWN_ANCHOR) return;
        final CrystalTimeline timeline = timeline(event.getPlayer());
        if (timeline == null) return;
        final Location at = event.getBlockPlaced().getLocation().add(0.5, 0.5, 0.5);
        timeline.anchorPlaced(angle(event.getPlayer(), at), distance(event.getPlayer(), at));
    }

    /** Charge it, or detonate it. The blast damage of a detonation is credited later, in onBlockBlast. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAnchorUse(final PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        final Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.RESPAWN_ANCHOR) return;
        if (!(block.getBlockData() instanceof RespawnAnchor anchor)) return;

        final Player player = event.getPlayer();
        final CrystalTimeline timeline = timeline(player);
        if (timeline == null) return;

        final Location at = block.getLocation().add(0.5, 0.5, 0.5);
        final double angle = angle(player, at);
        final double dist = distance(player, at);
        final String world = block.getWorld().getName();
        final ItemStack held = event.getItem();
        final boolean charging = held != null && held.getType() == Material.GLOWSTONE;

        // A full anchor cannot take more glowstone, so a glowstone click on it falls through to
        // the detonation check.
        if (charging && anchor.getCharges() < anchor.getMaximumCharges()) {
            timeline.anchorCharged(angle, dist);
            CrystalTimeline.anchorArmed(world, block.getX(), block.getY(), block.getZ());
            return;
        }

        // Outside the Nether a charged anchor explodes when used.
        if (anchor.getCharges() > 0 && block.getWorld().getEnvironment() != World.Environment.NETHER) {
            timeline.anchorExploded(angle, dist);
            CrystalTimeline.anchorGone(world, block.getX(), block.getY(), block.getZ());

            final long now = System.currentTimeMillis();
            // Expired entries are pruned only when a new detonation is added. onBlockBlast
            // therefore re-checks the age of every entry.
            detonations.removeIf(d -> now - d.at() > DETONATION_MS);
            // This stores the block centre, the same point the angle and distance were measured to.
            detonations.add(new Detonation(player.getUniqueId(), world, at.getX(), at.getY(), at.getZ(), now));
        }
    }

    /** A broken anchor is no longer tracked. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAnchorBreak(final BlockBreakEvent event) {
        final Block block = event.getBlock();
        if (block.getType() == Material.RESPAWN_ANCHOR) {
            CrystalTimeline.anchorGone(block.getWorld().getName(),
                    block.getX(), block.getY(), block.getZ());
        }
    }

    /**
     * Block-explosion damage names no source. It is credited to the player who detonated
     * an anchor nearby within the last {@link #DETONATION_MS} milliseconds.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBlast(final EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) return;
        if (!(event.getEntity() instanceof Player hurt)) return;
        if (detonations.isEmpty()) return;

        final long now = System.currentTimeMillis();
        final Location at = hurt.getLocation();

        // The deque keeps insertion order; it is walked newest first, since the blast hurting now
        // is the latest detonation in range.
        for (final Iterator<Detonation> newest = detonations.descendingIterator(); newest.hasNext();) {
            final Detonation d = newest.next();
            if (now - d.at() > DETONATION_MS) continue;
            if (!d.world().equals(at.getWorld().getName())) continue;
            if (Math.abs(d.x() - at.getX()) > DETONATION_RANGE) continue;
            if (Math.abs(d.y() - at.getY()) > DETONATION_RANGE) continue;
            if (Math.abs(d.z() - at.getZ()) > DETONATION_RANGE) continue;

            final Player dealer = plugin.getServer().getPlayer(d.player());
            final CrystalTimeline timeline = dealer == null ? null : timeline(dealer);
            // The newest detonation in range decides. If its detonator is offline or has no data,
            // the damage goes uncredited rather than passing to an older match.
            if (timeline == null) return;

            if (dealer.getUniqueId().equals(hurt.getUniqueId())) {
                timeline.damageTaken(event.getFinalDamage());
            } else {
                timeline.damageDealt(event.getFinalDamage());
            }
            return;
        }
    }

    // ---- inventory and totems ----

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSlot(final PlayerItemHeldEvent event) {
        final CrystalTimeline timeline = timeline(event.getPlayer());
        if (timeline != null) timeline.slotSwitched();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTotem(final EntityResurrectEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        final CrystalTimeline timeline = timeline(player);
        if (timeline != null) timeline.totemPopped();
    }

    // ---- helpers ----

    private void remember(final UUID crystal, final UUID player) {
        // Entries are not removed when a crystal goes away, so expired ones are swept
        // once the map grows past the limit.
        final long now = System.currentTimeMillis();
        // The sweep removes only entries older than BREAKER_MS. With enough recent hits the map
        // stays above 4,096 and is swept again on every call.
        if (breakers.size() > BREAKER_LIMIT) {
            breakers.values().removeIf(b -> now - b.at() > BREAKER_MS);
        }
        // Put replaces any earlier hitter, so the latest hit on a crystal is the one credited.
        breakers.put(crystal, new Breaker(player, now));
    }

    private static Player playerOf(final Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player p) return p;
        return null;
    }

    /** Degrees between where the player is looking and the point. NaN if the point is within 0.1 blocks of the eye. */
    static double angle(final Player player, final Location point) {
        final Location eye = player.getEyeLocation();
        final Vector toPoint = point.toVector().subtract(eye.toVector());
        final double length = toPoint.length();
        // The point is too close to give a direction, and dividing by a near-zero length would be
        // meaningless.
        if (length < 0.1) return Double.NaN;

        final Vector direction = eye.getDirection();
        // Dividing by the direction's length keeps the cosine correct even if the vector is not
        // exactly unit length.
        final double cos = toPoint.dot(direction) / (length * direction.length());
        // Rounding can push the cosine just outside [-1, 1], where acos returns NaN. Looking
        // straight at the point gives 0°, and directly away gives 180°.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }

    static double distance(final Player player, final Location location) {
        // Measured from the eye, the same origin angle() uses.
        return player.getEyeLocation().toVector().distance(location.toVector());
    }
}
