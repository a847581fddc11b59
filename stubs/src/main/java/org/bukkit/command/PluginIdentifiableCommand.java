// Stand-in for org.bukkit.command.PluginIdentifiableCommand (Paper 1.20/1.21 API).
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public interface PluginIdentifiableCommand {

    Plugin getPlugin();
}
