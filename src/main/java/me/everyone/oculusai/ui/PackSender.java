package me.everyone.oculusai.ui;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

/**
 * The resource-pack offer and its acknowledgement.
 *
 * Checking the id matters: the status event fires for every resource pack a player handles,
 * and only our own pack should drive our state.
 */
public final class PackSender {

    public static void send(final Player player, final UUID id, final String url, final byte[] hash,
            final String prompt, final boolean required) {
        player.addResourcePack(id, url, hash, prompt, required);
    }

    /**
     * Calling equals on our own id keeps this false rather than throwing if getID() returns null.
     */
    public static boolean ours(final PlayerResourcePackStatusEvent event, final UUID id) {
        return id.equals(event.getID());
    }

    private PackSender() {
    }
}
