// Stand-in for org.bukkit.command.CommandExecutor (Paper 1.20/1.21 API).
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
