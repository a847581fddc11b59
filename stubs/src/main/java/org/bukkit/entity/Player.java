// Stand-in for org.bukkit.entity.Player (Paper 1.20/1.21 API, with Paper's addResourcePack and
// getPing).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {

    @Override
    String getName();

    void kickPlayer(String message);

    boolean performCommand(String command);

    boolean isSneaking();

    boolean isSprinting();

    void setSprinting(boolean sprinting);

    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Since 1.20.3: offers one pack, identified by id, among any others. */
    void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);

    void showEntity(Plugin plugin, Entity entity);

    boolean canSee(Entity entity);

    int getPing();

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    Spigot spigot();

    /** Component messaging for players, through spigot(). */
    class Spigot extends org.bukkit.command.CommandSender.Spigot {

        public void sendMessage(net.md_5.bungee.api.ChatMessageType position, net.md_5.bungee.api.chat.BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
