// Stand-in for org.bukkit.command.TabExecutor (Paper 1.20/1.21 API).
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
