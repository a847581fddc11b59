// Stand-in for org.bukkit.command.Command (Paper 1.20/1.21 API): a named command with aliases,
// a permission and a usage line.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/**
 * In this stub, tabComplete always returns an empty list. Bukkit's default instead suggests the
 * names of online players the sender can see that start with the last argument.
 */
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

    /** The host's own commands suggest nothing; PluginCommand asks the plug-in. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }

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
