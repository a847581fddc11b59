// Stand-in for org.bukkit.command.TabCompleter (Paper 1.20/1.21 API).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
