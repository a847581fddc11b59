package me.everyone.oculusai.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.command.sub.BypassCommand;
import me.everyone.oculusai.command.sub.MathCommand;
import me.everyone.oculusai.command.sub.MenuCommand;
import me.everyone.oculusai.command.sub.MlCommand;
import me.everyone.oculusai.command.sub.MonitorCommand;
import me.everyone.oculusai.command.sub.ProbCommand;
import me.everyone.oculusai.command.sub.UpdateCommand;
import me.everyone.oculusai.core.Service;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /oculusai} ({@code /oai}, {@code /ai}): picks the sub-command named by the first word, by
 * name or alias in any case, and refuses it before it runs when the sender lacks its permission or
 * is the console at a player-only command. The dataset and crystal recorders are not listed here:
 * they are reached through {@code ml}.
 */
public final class Commands implements Service, CommandExecutor, TabCompleter {

    private final OculusAI plugin;
    /** In the order help lists them; the first that claims a word wins. */
    private final List<SubCommand> subs;

    public Commands(OculusAI plugin) {
        this.plugin = plugin;
        this.subs = List.of(
                new BypassCommand(plugin),
                new MathCommand(plugin),
                new MenuCommand(plugin),
                new MlCommand(plugin),
                new MonitorCommand(plugin),
                new ProbCommand(plugin),
                new UpdateCommand(plugin));
    }

    @Override
    public void enable() {
        PluginCommand command = plugin.getCommand("oculusai");
        if (command == null) {
            plugin.getLogger().warning("plugin.yml declares no oculusai command; /oai is unavailable.");
            return;
        }
        command.setExecutor(this);
        command.setTabCompleter(this);
    }

    /**
     * The sub-command a typed word means. Names are tried before aliases, so an alias can never
     * hide a command's own name; between aliases the earlier command wins.
     */
    private SubCommand find(String word) {
        for (SubCommand sub : subs) {
            if (sub.name().equalsIgnoreCase(word)) return sub;
        }
        for (SubCommand sub : subs) {
            for (String alias : sub.aliases()) {
                if (alias.equalsIgnoreCase(word)) return sub;
            }
        }
        return null;
    }

    /** Whether the sender could run it: the permission held, and a player where one is needed. */
    private static boolean usable(CommandSender sender, SubCommand sub) {
        return sub.permitted(sender) && (!sub.playerOnly() || sender instanceof Player);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            help(sender);
            return true;
        }
        SubCommand sub = find(args[0]);
        if (sub == null) {
            reply(sender, "command.unknown", Map.of("value", args[0], "label", label));
            return true;
        }
        if (!sub.permitted(sender)) {
            reply(sender, "command.no-permission", Map.of());
            return true;
        }
        if (sub.playerOnly() && !(sender instanceof Player)) {
            reply(sender, "command.player-only", Map.of("value", sub.name()));
            return true;
        }
        sub.execute(sender, Arrays.copyOfRange(args, 1, args.length));
        return true;
    }

    /** One line per sub-command the sender may use: its usage, then what it does. */
    private void help(CommandSender sender) {
        // as in the banner: a blank build version falls back to plugin.yml's
        String version = plugin.buildVersion().isEmpty() ? plugin.getDescription().getVersion() : plugin.buildVersion();
        reply(sender, "command.help-header", Map.of("version", version));
        boolean any = false;
        for (SubCommand sub : subs) {
            if (!usable(sender, sub)) continue;
            any = true;
            sender.sendMessage(plugin.lang().text("command.help-line", Map.of(
                    "name", sub.name(),
                    "usage", sub.usageText(),
                    "description", sub.description())));
        }
        if (!any) reply(sender, "command.help-none", Map.of());
    }

    private void reply(CommandSender sender, String key, Map<String, ?> values) {
        sender.sendMessage(plugin.config().prefix() + plugin.lang().text(key, values));
    }

    /**
     * The first word offers the names the sender may use; later words go to that sub-command, and
     * only when the sender could run it.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length <= 1) {
            String typed = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            List<String> names = new ArrayList<>();
            for (SubCommand sub : subs) {
                if (usable(sender, sub) && sub.name().startsWith(typed)) names.add(sub.name());
            }
            return names;
        }
        SubCommand sub = find(args[0]);
        if (sub == null || !usable(sender, sub)) return List.of();
        List<String> offered = sub.complete(sender, Arrays.copyOfRange(args, 1, args.length));
        return offered == null ? List.of() : offered;
    }
}
