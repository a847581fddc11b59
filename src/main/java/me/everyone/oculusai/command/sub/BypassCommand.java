/*
 * Resolves a typed name to a uuid and flips that player's bypass state through plugin.bypass(),
 * then reports the new state. An online player is matched by exact name first. Otherwise the
 * server's offline record is used, but only if that player has joined before. The toggle result
 * also says whether the change was saved. A further note follows when bypass was switched off for
 * an online player who still holds oculusai.bypass.
 */
package me.everyone.oculusai.command.sub;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.command.SubCommand;
import me.everyone.oculusai.player.Bypass;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /oai bypass <player>} toggles whether the anticheat ignores a player.
 * It works on any player who has joined before, not only on online ones.
 */
public final class BypassCommand extends SubCommand {

    public BypassCommand(OculusAI plugin) {
        super(plugin, "bypass", List.of("ignore"),
                "oculusai.command", "/oai bypass <player>",
                "Turn the anticheat on or off for one player.", false);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The only accepted form is one argument, the name; none or several print the usage.
        if (args.length != 1) {
            replyKey(sender, "bypass.usage", Map.of("value", usageText()));
            return;
        }

        Player online = plugin.getServer().getPlayerExact(args[0]);
        final String name;
        final UUID uuid;
        if (online != null) {
            name = online.getName();
            uuid = online.getUniqueId();
        } else {
            OfflinePlayer offline = plugin.getServer().getOfflinePlayer(args[0]);
            // getOfflinePlayer hands back a record even for a name that never joined, so
            // hasPlayedBefore is what rejects an unknown name.
            if (!offline.hasPlayedBefore()) {
                replyKey(sender, "bypass.unknown");
                return;
            }
            // The offline record may carry no name, in which case the name as typed is shown.
            name = offline.getName() == null ? args[0] : offline.getName();
            uuid = offline.getUniqueId();
        }

        Bypass.Toggle toggle = plugin.bypass().toggle(uuid);
        replyKey(sender, toggle.enabled() ? "bypass.enabled" : "bypass.disabled",
                Map.of("player", name));
        if (!toggle.saved()) {
            replyKey(sender, "bypass.save-failed");
        }
        // Only checked after switching off, and only for an online player, since the permission
        // check needs the live Player.
        if (!toggle.enabled() && online != null
                && online.hasPermission("oculusai.bypass")) {
            replyKey(sender, "bypass.permission", Map.of("player", name));
        }
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        return args.length == 1 ? onlineNames(args[0]) : List.of();
    }
}
