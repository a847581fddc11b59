package me.everyone.oculusai.storage.replay;

import me.everyone.oculusai.OculusAI;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * Folds hits into the replay buffers. Listens rather than reading damage at sample time: a hit is
 * a point in the combat and belongs on the frame it landed.
 */
final class ReplayListener implements Listener {

    private final OculusAI plugin;

    ReplayListener(OculusAI plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after other handlers, and cancelled hits are skipped. The recorded damage is
     * therefore the final amount of a hit that actually happened.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        Entity victim = event.getEntity();
        ReplayFrame.Hit hit = new ReplayFrame.Hit(
                damager.getEntityId(), victim.getEntityId(), crit(damager), event.getFinalDamage());

        // Either end of the exchange may be a suspect we are recording. Noting it on both sides
        // means a replay shows the hit landing and being taken, as one event.
        if (damager instanceof Player attacker) {
            // note() discards the hit unless this player already has a combat buffer.
            plugin.replays().note(attacker.getUniqueId(), hit);
        }
        if (victim instanceof Player hurt) {
            plugin.replays().note(hurt.getUniqueId(), hit);
        }
    }

    /** Falling, airborne and not sprinting is the vanilla crit condition. */
    private boolean crit(Entity damager) {
        // A projectile's damager is the projectile itself, so shot hits never count as crits and
        // carry the projectile's entity id.
        return damager instanceof Player player
                && player.getFallDistance() > 0.0F
                && !player.isOnGround()
                && !player.isSprinting();
    }
}
