// Stand-in for org.bukkit.command.CommandSender (Paper 1.20/1.21 API).
package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {

    void sendMessage(String message);

    Server getServer();

    String getName();

    /** Component messaging, the part that Player.Spigot builds on. */
    class Spigot {

        public void sendMessage(net.md_5.bungee.api.chat.BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(net.md_5.bungee.api.chat.BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
