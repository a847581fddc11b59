// Stand-in for org.bukkit.command.ConsoleCommandSender (Paper 1.20/1.21 API).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
