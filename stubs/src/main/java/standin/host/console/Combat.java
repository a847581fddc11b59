// Stand-in host: what the server does with an uncancelled hit, damage and explosions, in vanilla
// terms: the damage event, then the host model's hurt (totem or death; the dead respawn at once,
// as if "Respawn" were clicked). A hit crystal explodes (power 6), a charged anchor power 5.
package standin.host.console;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

import standin.host.HostLivingEntity;
import standin.host.HostPlayer;
import standin.host.HostServer;

final class Combat {

    /** 1.20.4 refuses attacks on entities farther than 6 blocks from the eyes. */
    private static final double ATTACK_REACH = 6.0;

    private final HostServer server;

    Combat(HostServer server) {
        this.server = server;
    }

    void hit(HostPlayer attacker, int targetId) {
        String tag = "[attack " + attacker.getName() + "] ";
        Entity target = server.entityById(targetId);
        if (target == null || target.isDead() || target.getWorld() != attacker.getWorld()) {
            // Packet-only entities, such as the practice NPCs, have no server entity to hit.
            server.print(tag + "no server entity " + targetId + " here; the server ignores the hit");
            return;
        }
        double reach = attacker.getEyeLocation().toVector()
                .distance(target.getLocation().add(0, target.getHeight() / 2, 0).toVector());
        if (target == attacker || reach > ATTACK_REACH || target instanceof Player v && !hurtable(v)) {
            server.print(tag + String.format(Locale.ROOT, "%s (%.2f blocks) cannot be hit", name(target), reach));
            return;
        }
        // Vanilla 1.20.4 makes a hit critical only if the attack is charged (strength above 0.9)
        // and the attacker is not on a ladder or other climbable block; this check ignores both
        // the cooldown and climbing.
        boolean crit = attacker.getFallDistance() > 0 && !attacker.isOnGround() && !attacker.isSprinting()
                && !attacker.isInWater() && !attacker.isInsideVehicle()
                && !attacker.hasPotionEffect(PotionEffectType.BLINDNESS);
        // Unlike vanilla, the amount takes no account of enchantments such as Sharpness, of
        // Strength or Weakness effects, or of the cooldown's scaling, so a hit repeated at once
        // still deals full damage.
        double amount = weaponDamage(attacker.getInventory().getItemInMainHand()) * (crit ? 1.5 : 1.0);
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, target,
                EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print(tag + "hit on " + name(target) + " cancelled by a plug-in");
        } else if (target instanceof EnderCrystal crystal) {
            server.print(tag + "hit " + name(target));
            Location at = crystal.getLocation();
            crystal.remove();
            blast(at, 6.0f, crystal);
        } else {
            server.print(tag + String.format(Locale.ROOT, "hit %s for %.1f%s", name(target),
                    event.getFinalDamage(), crit ? " (critical)" : ""));
            hurt(target, event.getFinalDamage(), "was slain by " + attacker.getName());
        }
    }

    /** `damage <name> <amount>`: damage of no particular source. */
    void damage(HostPlayer player, double amount) {
        EntityDamageEvent event = new EntityDamageEvent(player, EntityDamageEvent.DamageCause.CUSTOM, amount);
        if (hurtable(player)) server.getPluginManager().callEvent(event);
        if (!hurtable(player) || event.isCancelled()) {
            server.print("[damage " + player.getName() + "] no damage taken");
            return;
        }
        hurt(player, event.getFinalDamage(), "died");
    }

    /**
     * The world's explosion (vanilla damage within 2 × power; ENTITY_EXPLOSION with a source,
     * BLOCK_EXPLOSION without). It breaks no blocks, so walls set up for the checks stay.
     */
    void blast(Location at, float power, Entity source) {
        server.print(String.format(Locale.ROOT, "[explosion] %s at %.1f %.1f %.1f, power %.0f",
                source == null ? "block" : name(source), at.getX(), at.getY(), at.getZ(), power));
        Map<HostPlayer, double[]> before = new LinkedHashMap<>();
        for (Player p : at.getWorld().getPlayers()) before.put((HostPlayer) p, state((HostPlayer) p));
        at.getWorld().createExplosion(at, power, false, false, source);
        before.forEach((p, was) -> report(p, was));
    }

    void hurt(Entity target, double amount, String death) {
        if (!(target instanceof HostLivingEntity living)) return;
        double[] was = target instanceof HostPlayer p ? state(p) : null;
        living.hurt(amount, death);
        if (was != null) report((HostPlayer) target, was);
    }

    /** Health and totems held, to tell afterwards what a blow did. */
    private static double[] state(HostPlayer p) {
        double totems = 0;
        for (ItemStack it : new ItemStack[] {p.getInventory().getItemInMainHand(), p.getInventory().getItemInOffHand()}) {
            if (it != null && it.getType() == Material.TOTEM_OF_UNDYING) totems += it.getAmount();
        }
        return new double[] {p.getHealth(), totems};
    }

    private void report(HostPlayer p, double[] was) {
        String tag = "[health " + p.getName() + "] ";
        if (p.isDead()) {
            p.respawn();
            server.print(tag + "died; respawned at " + Views.where(p.getLocation()));
        } else if (state(p)[1] < was[1]) {
            server.print(tag + "a totem of undying saved him: " + p.getHealth());
        } else if (p.getHealth() != was[0]) {
            server.print(tag + String.format(Locale.ROOT, "%.1f (was %.1f)", p.getHealth(), was[0]));
        }
    }

    private static boolean hurtable(Player p) {
        return !p.isDead() && (p.getGameMode() == GameMode.SURVIVAL || p.getGameMode() == GameMode.ADVENTURE);
    }

    static String name(Entity e) {
        return e instanceof Player p ? p.getName() : e.getType().name().toLowerCase(Locale.ROOT) + " " + e.getEntityId();
    }

    /** Attack damage (1.20): fist 1, swords 4-8, axes 7-10 by tier. */
    private static double weaponDamage(ItemStack item) {
        String type = item == null ? "" : item.getType().name();
        int tier = type.startsWith("NETHERITE") ? 3 : type.startsWith("DIAMOND") ? 2
                : type.startsWith("IRON") ? 1 : type.startsWith("STONE") ? 0 : -1;
        if (type.endsWith("_SWORD")) return tier < 0 ? 4 : 5 + tier;
        if (type.endsWith("_AXE")) return tier < 0 ? 7 : tier == 3 ? 10 : 9;
        return 1;
    }
}
