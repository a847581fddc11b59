package me.everyone.oculusai.check.punishment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.util.Vector;

/**
 * The send-off sequences played before a punished player is disconnected. Sounds and particles are looked up by
 * name, so any that the running server version lacks are simply skipped.
 *
 * <p>A sequence is three small pieces the caller works between: {@link #start} fires once when it begins,
 * {@link #frame} runs on every tick of the show, and {@link #finish} fires once when the show ends.
 */
public final class Animations {

    // These are what goes in the config, so they have to stay stable.
    public static final String NONE = "none";
    public static final String ASCEND = "ascend";
    public static final String EXPLODE = "explode";
    public static final String LIGHTNING = "lightning";
    public static final String FIREWORK = "firework";
    public static final String WITHER = "wither";
    public static final String RANDOM = "random";

    public static final String DEFAULT = ASCEND;
    public static final List<String> ALL = List.of(NONE, ASCEND, EXPLODE, LIGHTNING, FIREWORK, WITHER, RANDOM);

    /** What {@link #RANDOM} can draw from. Kept separate from ALL so a draw never lands on none or random. */
    private static final List<String> PICKABLE = List.of(ASCEND, EXPLODE, LIGHTNING, FIREWORK, WITHER);

    /**
     * Explode and lightning run for SHORT ticks and every other sequence for LONG; none runs for
     * zero.
     */
    private static final int SHORT = 40;
    private static final int LONG = 50;

    /**
     * Upward velocity set once when the show starts, and the smaller one set again on every frame to keep the
     * player in the air.
     */
    private static final double LAUNCH = 0.9;
    /**
     * Set on every frame, so this smaller push is what holds the player up once the launch has
     * spent itself.
     */
    private static final double LIFT = 0.12;

    /** The one from the last random pick, so RANDOM does not draw the same one twice in a row. */
    private static volatile String lastDrawn = "";

    private Animations() {
    }

    /** Reduces a config value to one of {@link #ALL}, so a typo falls back to the default rather than to nothing. */
    public static String normalise(String id) {
        // A null id falls back to the default as well. Case and surrounding spaces are ignored, so
        // " Explode " gives "explode".
        String wanted = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        return ALL.contains(wanted) ? wanted : DEFAULT;
    }

    /** The sequence after the given one, wrapping around. */
    public static String next(String id) {
        // normalise always returns a member of ALL, so the index is never -1; the last entry
        // wraps, so "random" gives "none".
        int at = ALL.indexOf(normalise(id));
        return ALL.get((at + 1) % ALL.size());
    }

    /** Turns the configured value into a concrete sequence, drawing one if it was set to random. */
    public static String pick(String id) {
        String chosen = normalise(id);
        // Any value other than random is returned unchanged, so none stays none.
        if (!chosen.equals(RANDOM)) return chosen;
        List<String> pool = PICKABLE;
        // List.of is immutable, so the pool is copied before the last draw is removed, leaving
        // four choices. The size check means the pool never ends up empty.
        if (pool.size() > 1 && pool.contains(lastDrawn)) {
            pool = new ArrayList<>(pool);
            pool.remove(lastDrawn);
        }
        String drawn = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
        lastDrawn = drawn;
        return drawn;
    }

    /** Ticks the chosen sequence runs for, which is how long the player gets held before the disconnect. */
    public static int ticks(String chosen) {
        // Expects a value from pick; an unpicked "random" falls to the default and runs for LONG.
        return switch (chosen) {
            case NONE -> 0;
            case EXPLODE, LIGHTNING -> SHORT;
            default -> LONG;
        };
    }

    /** Once per show: launches the player and plays the opening sounds and strikes. */
    public static void start(Player player, String chosen) {
        // None gets no launch and no sound.
        if (chosen.equals(NONE)) return;

        // Replaces the player's whole velocity with a straight upward push.
        player.setVelocity(new Vector(0, LAUNCH, 0));

        Location where = player.getLocation();
        World world = where.getWorld();
        // The launch above has already been applied even when there is no world to play sounds in.
        if (world == null) return;

        // Every sequence except none opens with this sound.
        play(world, where, 0.9F, 1.6F, "ENTITY_BLAZE_SHOOT");

        switch (chosen) {
        case ASCEND -> {
            play(world, where, 1.0F, 1.4F, "ENTITY_ENDER_DRAGON_FLAP");
        }
        case EXPLODE -> {
            // A TNT fuse, falling back to an explosion sound where the fuse is missing.
            play(world, where, 0.8F, 0.6F, "ENTITY_TNT_PRIMED", "ENTITY_GENERIC_EXPLODE");
        }
        case LIGHTNING -> {
            // Only the visual effect, so nothing is hurt or set alight.
            world.strikeLightningEffect(where);
            play(world, where, 0.7F, 0.8F, "ENTITY_ELDER_GUARDIAN_CURSE");
        }
        case WITHER -> {
            play(world, where, 0.8F, 1.2F, "ENTITY_WITHER_SPAWN");
        }
        default -> {
            // Nothing scene-wide for these.
        }
        }
    }

    /** Once per tick. Lifts the player again and lays one frame of the effect. */
    public static void frame(Player player, String chosen, int tick, int total) {
        // Stops laying frames as soon as the player leaves, even though the caller keeps ticking.
        if (chosen.equals(NONE) || !player.isOnline()) return;

        // Every frame, so the player keeps floating for the whole show.
        player.setVelocity(new Vector(0, LIFT, 0));

        Location where = player.getLocation();
        World world = where.getWorld();
        if (world == null) return;

        // Effects are centred one block above the player's feet, roughly at body height.
        Location centre = where.clone().add(0, 1, 0);

        switch (chosen) {
        case ASCEND -> {
            spawn(world, centre, 6, 0.35, particle("CRIT", "CRIT"));
            spawn(world, centre, 4, 0.3, particle("CLOUD", "CLOUD"));
            if (tick % 5 == 0) {
                // Pitch rises over the show. With total 50, tick 25 gives 0.8 + 0.6 = 1.4, and the
                // last tick gives 2.0.
                float pitch = 0.8F + (1.2F * tick / total);
                play(world, where, 0.7F, pitch, "ENTITY_ITEM_PICKUP");
            }
        }
        case EXPLODE -> {
            // Builds toward the end: smoke thickens and the fuse pops speed up as the tick count runs out.
            int growing = 2 + (10 * tick / total);
            spawn(world, centre, growing, 0.4, particle("SMOKE_NORMAL", "SMOKE"));
            spawn(world, centre, growing / 2, 0.3, particle("FLAME", "FLAME"));
            // Integer division. With total 40, tick 20 gives 7 smoke, 3 flames and a pop every 4
            // ticks; tick 40 gives 12 smoke and a pop every 2 ticks, the floor set by max.
            int beat = Math.max(2, 6 - (4 * tick / total));
            if (tick % beat == 0) {
                play(world, where, 0.5F, 1.4F, "ENTITY_TNT_PRIMED");
            }
        }
        case LIGHTNING -> {
            if (tick % 8 == 0) {
                // Visual-only strikes land up to 2.5 blocks away horizontally, on ticks 8, 16, 24
                // and so on.
                world.strikeLightningEffect(around(where, 2.5));
            }
            // Servers without ELECTRIC_SPARK get CRIT instead.
            spawn(world, centre, 3, 0.3, particle("ELECTRIC_SPARK", "CRIT"));
        }
        case FIREWORK -> {
            if (tick % 12 == 0) {
                // Over a 50-tick show this fires on ticks 12, 24, 36 and 48, each rocket a block
                // above a random spot near the player.
                firework(world, around(where, 1.5).add(0, 1, 0), false);
                play(world, where, 0.8F, 1.0F, "ENTITY_FIREWORK_ROCKET_LAUNCH");
            }
        }
        case WITHER -> {
            spawn(world, centre, 8, 0.45, particle("SMOKE_LARGE", "LARGE_SMOKE"));
            spawn(world, centre, 4, 0.4, particle("SOUL", "SOUL_FIRE_FLAME"));
            if (tick % 10 == 0) {
                play(world, where, 0.6F, 0.7F, "BLOCK_PORTAL_TRIGGER");
            }
        }
        default -> {
            // Nothing per tick for these.
        }
        }
    }

    /** Once, as the show ends. */
    public static void finish(World world, Location where, String chosen) {
        // The caller passes the world, which may be null when the player's location has none.
        if (world == null || chosen.equals(NONE)) return;
        Location centre = where.clone().add(0, 1, 0);

        switch (chosen) {
        case ASCEND -> {
            spawn(world, centre, 40, 0.6, particle("CLOUD", "CLOUD"));
            play(world, where, 1.0F, 1.8F, "ENTITY_PLAYER_LEVELUP");
        }
        case EXPLODE -> {
            // A single emitter with no spread, under the wider burst below.
            spawn(world, centre, 1, 0, particle("EXPLOSION_HUGE", "EXPLOSION_EMITTER"));
            spawn(world, centre, 24, 0.6, particle("EXPLOSION_LARGE", "EXPLOSION"));
            play(world, where, 1.0F, 1.0F, "ENTITY_GENERIC_EXPLODE");
        }
        case LIGHTNING -> {
            world.strikeLightningEffect(where);
        }
        case FIREWORK -> {
            firework(world, centre, true);
        }
        case WITHER -> {
            spawn(world, centre, 50, 0.6, particle("SMOKE_LARGE", "LARGE_SMOKE"));
            // Falls back to the wither spawn sound where the death sound is missing.
            play(world, where, 1.0F, 0.6F, "ENTITY_WITHER_DEATH", "ENTITY_WITHER_SPAWN");
        }
        default -> {
            // Nothing scene-wide for these.
        }
        }
    }

    /** How often, in ticks, the held items come off the player. Zero means they do not. */
    public static int spillEvery(String chosen) {
        // These intervals line up with the frame beats above, so items drop together with the
        // sounds and bursts.
        return switch (chosen) {
            case ASCEND -> 5;
            case EXPLODE -> 4;
            case LIGHTNING -> 8;
            case WITHER -> 10;
            case FIREWORK -> 12;
            default -> 0;          // none and random do not spill
        };
    }

    /** What the spill sounds like: a chest opening, a frame breaking and an anvil landing. */
    public static void spilled(World world, Location where) {
        if (world == null) return;
        play(world, where, 1.0F, 0.7F, "BLOCK_CHEST_OPEN");
        play(world, where, 1.0F, 1.4F, "ENTITY_ITEM_FRAME_BREAK");
        play(world, where, 0.8F, 0.6F, "BLOCK_ANVIL_LAND");
    }

    /** Per-item scatter around the player, so the drop looks like spilling rather than stacking underfoot. */
    public static Vector spill() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Horizontal drift stays within 0.35 either way, and the vertical part is always upward,
        // between 0.35 and 0.75.
        return new Vector(random.nextDouble(-0.35, 0.35), random.nextDouble(0.35, 0.75), random.nextDouble(-0.35, 0.35));
    }

    // --- Spawning helpers ----------------------------------------------------

    private static Location around(Location where, double spread) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Only X and Z are moved. spread must be positive, because nextDouble rejects an origin
        // that is not below its bound.
        return where.clone().add(random.nextDouble(-spread, spread), 0, random.nextDouble(-spread, spread));
    }

    private static void firework(World world, Location at, boolean big) {
        Firework rocket = world.spawn(at, Firework.class);
        FireworkMeta meta = rocket.getFireworkMeta();
        meta.addEffect(FireworkEffect.builder()
            .withColor(Color.RED, Color.ORANGE)
            .withFade(Color.WHITE)
            .with(big ? FireworkEffect.Type.BALL_LARGE : FireworkEffect.Type.BALL)
            .withFlicker().withTrail()
            .build());
        // The rocket is detonated straight away, so it never flies and power has no effect.
        meta.setPower(0);
        rocket.setFireworkMeta(meta);
        // Detonating at once rather than flying skips the launch and pops it where it was spawned.
        rocket.detonate();
    }

    private static void spawn(World world, Location at, int count, double spread, Particle particle) {
        // A null particle means none of the given names exist on this server. Zero counts, such as
        // early flames in explode, are skipped too.
        if (particle == null || count <= 0) return;
        // The trailing 0 is the particle's extra value, so the particles are placed within the
        // spread rather than flung out.
        world.spawnParticle(particle, at, count, spread, spread, spread, 0);
    }

    private static void play(World world, Location at, float volume, float pitch, String... sounds) {
        Sound sound = sound(sounds);
        // If none of the names exist, nothing plays and nothing fails.
        if (sound != null) world.playSound(at, sound, volume, pitch);
    }

    private static Particle particle(String... names) {
        for (String name : names) {
            // Names are tried in order and the first that resolves wins, so newer names go first
            // and older fallbacks after.
            try { return Particle.valueOf(name); } catch (IllegalArgumentException ignored) { }
        }
        return null;
    }

    private static Sound sound(String... names) {
        for (String name : names) {
            try { return Sound.valueOf(name); } catch (IllegalArgumentException ignored) { }
        }
        return null;
    }
}
