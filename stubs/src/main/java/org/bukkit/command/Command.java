// Stand-in for org.bukkit.command.Command (Paper 1.20/1.21 API): a named command with aliases,
// a permission and a usage line.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {

    private final String name;
    private List<String> aliases;
    private String description;
    private String usageMessage;
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases == null ? List.of() : aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** By default: the names of online players the sender can see that start with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        if (args.length == 0) return List.of();
        String lastWord = args[args.length - 1].toLowerCase(java.util.Locale.ROOT);
        org.bukkit.entity.Player senderPlayer = sender instanceof org.bukkit.entity.Player p ? p : null;
        List<String> matchedPlayers = new ArrayList<>();
        for (org.bukkit.entity.Player player : sender.getServer().getOnlinePlayers()) {
            String name = player.getName();
            if ((senderPlayer == null || senderPlayer.canSee(player)) && name.toLowerCase(java.util.Locale.ROOT).startsWith(lastWord)) {
                matchedPlayers.add(name);
            }
        }
        matchedPlayers.sort(String.CASE_INSENSITIVE_ORDER);
        return matchedPlayers;
    }

    public String getName() { return name; }
    public void setPermission(String permission) { this.permission = permission; }

    /** True when the sender may run this command; a command without a permission is open. */
    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) {
            if (target.hasPermission(p)) return true;
        }
        return false;
    }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        if (permissionMessage == null) {
            target.sendMessage("§cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
        } else if (!permissionMessage.isEmpty()) {
            for (String line : permissionMessage.replace("<permission>", permission).split("\n")) target.sendMessage(line);
        }
        return false;
    }

    public List<String> getAliases() { return aliases; }
    public String getUsage() { return usageMessage; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public Command setDescription(String description) { this.description = description == null ? "" : description; return this; }
    public Command setPermissionMessage(String permissionMessage) { this.permissionMessage = permissionMessage; return this; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }

    @Override
    public String toString() {
        return getClass().getName() + '(' + name + ')';
    }
}
