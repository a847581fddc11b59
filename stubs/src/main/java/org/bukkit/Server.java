// Stand-in for org.bukkit.Server (Paper 1.20/1.21 API, with Paper's getOfflinePlayerIfCached).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {

    Collection<? extends Player> getOnlinePlayers();

    File getUpdateFolderFile();

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    List<World> getWorlds();

    World createWorld(WorldCreator creator);

    World getWorld(String name);

    PluginCommand getPluginCommand(String name);

    Logger getLogger();

    boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException;

    @Deprecated
    OfflinePlayer getOfflinePlayer(String name);

    /** Paper: the known player by that name, or null, without a profile lookup. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    ConsoleCommandSender getConsoleSender();

    Inventory createInventory(InventoryHolder owner, int size, String title) throws IllegalArgumentException;

    ScoreboardManager getScoreboardManager();

    ItemFactory getItemFactory();

    boolean isPrimaryThread();

    void shutdown();

    /** Paper: the current tick number. */
    int getCurrentTick();
}
