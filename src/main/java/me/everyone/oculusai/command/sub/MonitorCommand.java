/*
 * Handles /ai monitor, which toggles the sender's live Aim and Crystal reading feed and reports
 * the new state.
 */
package me.everyone.oculusai.command.sub;

import java.util.List;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.command.SubCommand;

import org.bukkit.command.CommandSender;

public final class MonitorCommand extends SubCommand {

    public MonitorCommand(OculusAI plugin) {
        super(plugin, "monitor", List.of("mon", "watch"), "oculusai.alerts",
                "/ai monitor", "Toggle live Aim and Crystal readings.", false);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Any argument is rejected with the bare usage line.
        if (args.length != 0) {
            reply(sender, "<accent>/ai monitor");
            return;
        }

        // toggleGlobal returns the new state: true picks the on message and false the off one.
        replyKey(sender, plugin.monitors().toggleGlobal(sender) ? "monitor-cmd.feed-on"
                : "monitor-cmd.feed-off");
    }
}
