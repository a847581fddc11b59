package me.everyone.oculusai.detection.crystal;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.player.EntityTracker;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.entity.Player;

/**
 * Feeds the player's eye position and rotation into their crystal timeline.
 *
 * The crystal distance is measured from the eye.
 */
public final class CrystalLook {

    /** Fraction of the tracked entity height taken as eye height. */
    private static final double EYE_RATIO = 0.9;

    private CrystalLook() {
    }

    /**
     * Eye height is the tracked height times 0.9. For example, a height of 1.8 puts the eye 1.62
     * above the feet.
     */
    public static void update(OculusAI plugin, Player player, PlayerData data, float yaw, float pitch) {
        EntityTracker.Tracked self = plugin.tracker().get(data.entityId());
        // An untracked entity gives no update, so the timeline keeps its previous look.
        if (self == null) {
            return;
        }
        data.crystal().look(player.getWorld().getName(), self.x(),
                self.y() + self.height() * EYE_RATIO, self.z(), yaw, pitch);
    }
}
