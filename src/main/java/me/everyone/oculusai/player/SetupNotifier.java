package me.everyone.oculusai.player;

import java.util.Map;

import me.everyone.oculusai.OculusAI;

import org.bukkit.entity.Player;

/**
 * Tells staff who join that the plugin has no API key yet, and where to get one. Without a key
 * no window is ever scored, so an unset key otherwise looks like a server with no cheaters.
 */
public final class SetupNotifier {

    /** Two seconds after joining, so the notice is not lost among the server's join messages. */
    private static final long DELAY_TICKS = 40L;

    /** Who sees the notice: the staff who can run the plugin's commands. */
    private static final String PERMISSION = "oculusai.command";

    private final OculusAI plugin;

    SetupNotifier(OculusAI plugin) {
        this.plugin = plugin;
    }

    /** Sends the notice to a joining player when they are staff and no API key is set. */
    void greet(Player player) {
        if (plugin.config().hasApiKey() || !player.hasPermission(PERMISSION)) return;
        plugin.ticks().after(DELAY_TICKS, () -> plugin.platform().onEntity(player, () -> {
            // A key set in the meantime (a reload) makes the notice stale.
            if (!player.isOnline() || plugin.config().hasApiKey()) return;
            String prefix = plugin.config().prefix();
            player.sendMessage(prefix + plugin.lang().text("setup.no-key"));
            player.sendMessage(prefix + plugin.lang().text("setup.get-key",
                    Map.of("site", plugin.config().site())));
        }));
    }
}
