// Stand-in for org.bukkit.Server (Paper 1.20/1.21 API, with Paper's getOfflinePlayerIfCached).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {

    String getName();

    String getVersion();

    String getBukkitVersion();

    String getMinecraftVersion();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    int getPort();

    boolean getOnlineMode();

    File getUpdateFolderFile();

    File getWorldContainer();

    int broadcastMessage(String message);

    int broadcast(String message, String permission);

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    List<World> getWorlds();

    World createWorld(WorldCreator creator);

    boolean unloadWorld(String name, boolean save);

    boolean unloadWorld(World world, boolean save);

    World getWorld(String name);

    World getWorld(UUID uid);

    PluginCommand getPluginCommand(String name);

    void reload();

    Logger getLogger();

    boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException;

    @Deprecated
    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    /** Paper: the known player by that name, or null, without a profile lookup. */
    OfflinePlayer getOfflinePlayerIfCached(String name);

    OfflinePlayer[] getOfflinePlayers();

    ConsoleCommandSender getConsoleSender();

    Inventory createInventory(InventoryHolder owner, InventoryType type);

    Inventory createInventory(InventoryHolder owner, InventoryType type, String title);

    Inventory createInventory(InventoryHolder owner, int size) throws IllegalArgumentException;

    Inventory createInventory(InventoryHolder owner, int size, String title) throws IllegalArgumentException;

    ScoreboardManager getScoreboardManager();

    ItemFactory getItemFactory();

    boolean isPrimaryThread();

    Entity getEntity(UUID uuid);

    void shutdown();

    /** Paper: the current tick number. */
    int getCurrentTick();

    /** Paper: the last recent ticks-per-second averages (1, 5, 15 minutes). */
    double[] getTPS();
}
