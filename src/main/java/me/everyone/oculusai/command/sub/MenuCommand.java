/*
 * Opens a menu section for the player who ran the command, chosen by the lowercased first
 * argument, with the dashboard used when no argument is given. "main" is another name for the
 * dashboard. Any other word gets a reply listing the valid sections.
 */
package me.everyone.oculusai.command.sub;

import java.util.List;
import java.util.Locale;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.command.SubCommand;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /oai menu [dashboard|journal|checks|settings|sessions]} opens a
 * section directly, or the dashboard when no section is named. Player only.
 */
public final class MenuCommand extends SubCommand {

    public MenuCommand(OculusAI plugin) {
        super(plugin, "menu", List.of(), "oculusai.command",
                "/oai menu [dashboard|journal|checks|settings|sessions]",
                "Open a menu.", true);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The cast fails for any sender that is not a player; this is the only command here
        // constructed with the last flag set to true.
        Player player = (Player) sender;
        // Only the first argument is read; anything after it is ignored.
        String menu = args.length == 0 ? "dashboard" : args[0].toLowerCase(Locale.ROOT);
        switch (menu) {
            case "dashboard", "main" -> plugin.menus().openDashboard(player);
            case "journal" -> plugin.menus().openJournal(player);
            case "checks" -> plugin.menus().openChecks(player);
            case "settings" -> plugin.menus().openSettings(player);
            case "sessions" -> plugin.menus().openSessions(player);
            default -> reply(sender, "<white>Unknown menu. Use <accent>dashboard, journal, checks, "
                    + "settings<white> or <accent>sessions<white>.");
        }
    }
}
