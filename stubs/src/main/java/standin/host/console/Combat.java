// Stand-in host: what a server does with a hit, an explosion and damage, in plain vanilla terms.
// A hit that no packet listener cancelled fires EntityDamageByEntityEvent and, unless a plug-in
// cancels that, takes the health (the host model's hurt: a player who would die holding a totem
// of undying is resurrected through EntityResurrectEvent, else dies with PlayerDeathEvent); a dead
// player respawns at once (PlayerRespawnEvent), as if he had clicked "Respawn". An end crystal
// that is hit explodes (power 6) and its destroy packet goes out; a charged respawn anchor
// explodes with power 5 as a block explosion.
package standin.host.console;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

import standin.host.HostLivingEntity;
import standin.host.HostPlayer;
import standin.host.HostServer;

/** Hits, explosions, damage, totems, death and respawn. */
final class Combat {

    /** A server refuses attacks on entities farther than this from the attacker's eyes (1.20.4). */
    private static final double ATTACK_REACH = 6.0;

    private final HostServer server;

    Combat(HostServer server) {
        this.server = server;
    }

    /** Applies an attack that reached the server uncancelled. */
    void hit(HostPlayer attacker, int targetId) {
        String tag = "[attack " + attacker.getName() + "] ";
        Entity target = server.entityById(targetId);
        if (target == null || target.isDead()
                || target.getWorld() != attacker.getWorld()) {
            // Packet-only entities (such as the practice NPCs) have no server entity: the server
            // itself does nothing with the hit.
            server.print(tag + "no server entity " + targetId + " in " + attacker.getWorld().getName()
                    + "; the server ignores the hit");
            return;
        }
        if (target == attacker) return;
        double reach = attacker.getEyeLocation().toVector()
                .distance(centre(target));
        if (reach > ATTACK_REACH) {
            server.print(tag + String.format(Locale.ROOT,
                    "%s is %.2f blocks away; the server ignores the hit", name(target), reach));
            return;
        }
        if (target instanceof Player victim && !hurtable(victim)) return;

        boolean crit = attacker.getFallDistance() > 0 && !attacker.isOnGround()
                && !attacker.isSprinting() && !attacker.isInWater() && !attacker.isInsideVehicle()
                && !attacker.hasPotionEffect(PotionEffectType.BLINDNESS);
        double amount = weaponDamage(attacker.getInventory().getItemInMainHand()) * (crit ? 1.5 : 1.0);
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, target,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print(tag + "hit on " + name(target) + " cancelled by a plug-in");
            return;
        }
        if (target instanceof EnderCrystal crystal) {
            server.print(tag + "hit end crystal " + crystal.getEntityId());
            explodeCrystal(crystal);
            return;
        }
        server.print(tag + String.format(Locale.ROOT, "hit %s for %.1f%s", name(target),
                event.getFinalDamage(), crit ? " (critical)" : ""));
        hurt(target, event.getFinalDamage(), "was slain by " + attacker.getName());
    }

    /** `damage <name> <amount>`: damage of no particular source. */
    void damage(HostPlayer player, double amount) {
        if (!hurtable(player)) {
            server.print("[damage " + player.getName() + "] " + player.getGameMode()
                    + " players take no damage");
            return;
        }
        EntityDamageEvent event = new EntityDamageEvent(player,
                EntityDamageEvent.DamageCause.CUSTOM, amount);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("[damage " + player.getName() + "] cancelled by a plug-in");
            return;
        }
        hurt(player, event.getFinalDamage(), "died");
    }

    /** An end crystal explodes: it goes (its destroy packet is sent) and hurts those near it. */
    void explodeCrystal(EnderCrystal crystal) {
        Location at = crystal.getLocation();
        crystal.remove();
        blast(at, 6.0f, crystal);
    }

    /**
     * An explosion of the power at the point, through the world's createExplosion (vanilla
     * damage to the living within 2 × power, EntityDamageByEntityEvent ENTITY_EXPLOSION with a
     * source, EntityDamageEvent BLOCK_EXPLOSION without). The terrain is kept: blocks are not
     * broken, so a wall or floor set up with setblock stays for the checks that read it.
     */
    void blast(Location at, float power, Entity source) {
        World world = at.getWorld();
        server.print(String.format(Locale.ROOT, "[explosion] %s at %.1f %.1f %.1f, power %.0f",
                source == null ? "block" : name(source), at.getX(), at.getY(), at.getZ(), power));
        Map<HostPlayer, State> before = new LinkedHashMap<>();
        for (Player p : world.getPlayers()) {
            if (p instanceof HostPlayer hp) before.put(hp, new State(hp));
        }
        world.createExplosion(at, power, false, false, source);
        before.forEach((p, was) -> report(p, was, "explosion"));
    }

    /** Takes damage that passed its event, then reports what it did. */
    void hurt(Entity target, double amount, String death) {
        if (!(target instanceof HostLivingEntity living)) return;
        State was = target instanceof HostPlayer p ? new State(p) : null;
        living.hurt(amount, death);
        if (was != null) report((HostPlayer) target, was, null);
    }

    /** Health and totems before a blow, to tell afterwards what it did. */
    private record State(double health, int totems) {
        State(HostPlayer p) {
            this(p.getHealth(), Combat.totems(p));
        }
    }

    private static int totems(HostPlayer p) {
        int n = 0;
        for (ItemStack it : new ItemStack[] {p.getInventory().getItemInMainHand(),
                p.getInventory().getItemInOffHand()}) {
            if (it != null && it.getType() == Material.TOTEM_OF_UNDYING) n += it.getAmount();
        }
        return n;
    }

    /**
     * Prints the blow's outcome; a dead player respawns at once, as if he clicked "Respawn"
     * (PlayerRespawnEvent, at the first world's spawn).
     */
    private void report(HostPlayer p, State was, String what) {
        String name = p.getName();
        if (p.isDead()) {
            server.print("[death " + name + "] died" + (what == null ? "" : " in an " + what));
            p.respawn();
            server.print("[respawn " + name + "] at " + Views.where(p.getLocation()));
        } else if (totems(p) < was.totems()) {
            server.print("[totem " + name + "] resurrected by a totem of undying, health "
                    + String.format(Locale.ROOT, "%.1f", p.getHealth()));
        } else if (p.getHealth() != was.health()) {
            server.print(String.format(Locale.ROOT, "[health %s] %.1f (was %.1f)%s", name,
                    p.getHealth(), was.health(), what == null ? "" : " after an " + what));
        }
    }

    private static boolean hurtable(Player p) {
        GameMode mode = p.getGameMode();
        return !p.isDead() && mode != GameMode.CREATIVE && mode != GameMode.SPECTATOR;
    }

    private static boolean is(ItemStack item, Material type) {
        return item != null && item.getType() == type;
    }

    private static Vector centre(Entity e) {
        return e.getLocation().toVector().add(new Vector(0, e.getHeight() / 2.0, 0));
    }

    static String name(Entity e) {
        return e instanceof Player p ? p.getName()
                : e.getType().name().toLowerCase(Locale.ROOT) + " " + e.getEntityId();
    }

    /** Attack damage of the held item (1.20): a fist does 1, an iron sword 6, a diamond axe 9. */
    static double weaponDamage(ItemStack item) {
        if (item == null) return 1.0;
        String type = item.getType().name();
        String tier = type.contains("_") ? type.substring(0, type.indexOf('_')) : "";
        if (type.endsWith("_SWORD")) {
            return switch (tier) {
                case "STONE" -> 5;
                case "IRON" -> 6;
                case "DIAMOND" -> 7;
                case "NETHERITE" -> 8;
                default -> 4;
            };
        }
        if (type.endsWith("_AXE")) {
            return switch (tier) {
                case "STONE", "IRON", "DIAMOND" -> 9;
                case "NETHERITE" -> 10;
                default -> 7;
            };
        }
        return 1.0;
    }
}
