// Stand-in for org.bukkit.entity.Player (Paper 1.20/1.21 API, with Paper's addResourcePack,
// sendActionBar and getPing).
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, OfflinePlayer {

    @Override
    String getName();

    String getDisplayName();

    void setDisplayName(String name);

    InetSocketAddress getAddress();

    void kickPlayer(String message);

    boolean performCommand(String command);

    boolean isSneaking();

    boolean isSprinting();

    void setSprinting(boolean sprinting);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Entity entity, Sound sound, float volume, float pitch);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    /** Paper: a legacy-coloured action bar line. */
    @Deprecated
    void sendActionBar(String message);

    void setResourcePack(String url, byte[] hash, String prompt, boolean force);

    /** Paper/Spigot 1.20.3+: offers one pack, identified by id, among any others. */
    void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);

    boolean canSee(Player player);

    void showEntity(Plugin plugin, Entity entity);

    boolean canSee(Entity entity);

    int getPing();

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);

    @Override
    Spigot spigot();

    /** Spigot's component messaging for players. */
    class Spigot extends org.bukkit.command.CommandSender.Spigot {

        public void sendMessage(net.md_5.bungee.api.ChatMessageType position, net.md_5.bungee.api.chat.BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(net.md_5.bungee.api.ChatMessageType position, net.md_5.bungee.api.chat.BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
