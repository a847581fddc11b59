package me.everyone.oculusai.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Msg;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * One word after {@code /oculusai}, such as {@code bypass}. Commands finds it by name or alias,
 * refuses it when the permission or the sender type is wrong, and only then calls
 * {@link #execute}, so an implementation may rely on both.
 */
public abstract class SubCommand {

    protected final OculusAI plugin;
    private final String name;
    private final List<String> aliases;
    /** Null leaves the command open to everyone; MlCommand checks its parts itself. */
    private final String permission;
    private final String usage;
    private final String description;
    private final boolean playerOnly;

    protected SubCommand(OculusAI plugin, String name, List<String> aliases, String permission,
                         String usage, String description, boolean playerOnly) {
        this.plugin = plugin;
        this.name = name;
        this.aliases = aliases == null ? List.of() : List.copyOf(aliases);
        this.permission = permission;
        this.usage = usage;
        this.description = description;
        this.playerOnly = playerOnly;
    }

    /** Runs the command; {@code args} are the words after the command's own name. */
    public abstract void execute(CommandSender sender, String[] args);

    /** Suggestions for the last of {@code args}; nothing unless the command offers some. */
    public List<String> complete(CommandSender sender, String[] args) {
        return List.of();
    }

    public String name() {
        return name;
    }

    public List<String> aliases() {
        return aliases;
    }

    public String description() {
        return description;
    }

    public boolean playerOnly() {
        return playerOnly;
    }

    /** Whether the sender holds the permission; true for a command without one. */
    public boolean permitted(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    /** The usage line as written, such as "/oai bypass <player>"; its tags stay unparsed. */
    public String usageText() {
        return usage;
    }

    /** The line with the prefix before it, {@code <accent>} in the theme's accent, parsed. */
    protected void reply(CommandSender sender, String text) {
        sender.sendMessage(plugin.config().prefix() + Msg.parse(accented(text)));
    }

    protected void replyKey(CommandSender sender, String key) {
        sender.sendMessage(plugin.config().prefix() + plugin.lang().text(key));
    }

    protected void replyKey(CommandSender sender, String key, Map<String, ?> values) {
        sender.sendMessage(plugin.config().prefix() + plugin.lang().text(key, values));
    }

    /** Online players whose name starts with what was typed, in any case: "st" offers "Steve". */
    protected List<String> onlineNames(String typed) {
        String lower = typed == null ? "" : typed.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online.getName().toLowerCase(Locale.ROOT).startsWith(lower)) names.add(online.getName());
        }
        return names;
    }

    /**
     * {@code <accent>} swapped for the current accent colour, "<accent>x" becoming "<#38bdf8>x",
     * for text that is sent without going through reply.
     */
    protected String accented(String text) {
        return text == null ? "" : text.replace("<accent>", "<" + plugin.theme().current().accent() + ">");
    }
}
