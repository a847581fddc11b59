/*
 * Shows one player's model readings to the sender for the default aim model, the crystal model or
 * both, or stops an ongoing display with off. Default mode starts a live display through
 * plugin.displays() and sends a templated summary of buffer, probability and analysed windows.
 * Crystal mode sends a single line built from the target's crystal state. Completion offers the
 * modes first and then online player names.
 */
package me.everyone.oculusai.command.sub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.command.SubCommand;
import me.everyone.oculusai.core.Msg;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ProbCommand extends SubCommand {

    public ProbCommand(OculusAI plugin) {
        super(plugin, "prob", List.of("p"), "oculusai.alerts",
                "/oai prob <default|crystal|both> <player>", "Show a player's model readings.", true);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The sender acts as the watcher for the display calls below.
        Player watcher = (Player) sender;

        // Off takes no player name, so it is handled before mode parsing.
        if (args.length == 1 && args[0].equalsIgnoreCase("off")) {
            plugin.displays().stop(watcher);
            return;
        }
        if (args.length == 2 && isMode(args[0])) {
            String mode = args[0].toLowerCase(Locale.ROOT);
            // A null lookup means the named player has no loaded data, which is reported as
            // offline.
            PlayerData target = plugin.data().byName(args[1]);
            if (target == null) { replyKey(sender, "shared.player-offline"); return; }
            if (mode.equals("default") || mode.equals("both")) {
                plugin.displays().watch(watcher, target);
                replyKey(sender,
                        "prob.watching",
                        Map.of(
                                "player",      target.name(),
                                "buffer",      Msg.round(target.buffer(), 1),
                                "probability", Msg.probability(shownProbability(target)),
                                "windows",     Integer.toString(target.windowsAnalysed())
                        ));
            }
            if (mode.equals("crystal") || mode.equals("both")) {
                // NaN means there is no crystal reading yet, so it is printed as a dash instead of
                // a number.
                double crystal = target.crystal().probability();
                reply(sender, "<white>Crystal probability: <accent>"
                        + (Double.isNaN(crystal) ? "-" : Msg.probability(crystal))
                        + "<white> | buffer <accent>" + Msg.round(target.crystal().buffer(), 1)
                        + "<white> | <accent>" + target.name());
            }
            // The no-data notice is sent only in default mode, not with both, and only when no
            // windows were analysed.
            if (mode.equals("default") && target.windowsAnalysed() == 0)
                replyKey(sender, "prob.no-data");
            return;
        }
        reply(sender, "<white>Использование: <accent>/ai prob default|crystal|both <ник>");
    }

    private double shownProbability(PlayerData target) {
        // The flag passed is the inverse of whether math detection is enabled.
        return target.displayProbability(!plugin.detection().mathEnabled());
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> modes = new ArrayList<>();
            for (String mode : List.of("default", "crystal", "both", "off"))
                if (mode.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    modes.add(mode);
            return modes;
        }
        // Off is offered as a mode, but isMode rejects it, so it gets no name suggestions.
        if (args.length == 2 && isMode(args[0]))
            return onlineNames(args[1]);
        return List.of();
    }

    private static boolean isMode(String value) {
        return value.equalsIgnoreCase("default")
                || value.equalsIgnoreCase("crystal")
                || value.equalsIgnoreCase("both");
    }
}
