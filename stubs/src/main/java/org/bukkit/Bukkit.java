// Stand-in for org.bukkit.Bukkit (Paper 1.20/1.21 API): static accessors that hand each call to
// the one server set through setServer.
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /** Sets the server once; a second call fails as on a real server. */
    public static void setServer(Server server) {
        if (Bukkit.server != null && server != null) {
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        }
        Bukkit.server = server;
    }

    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static File getUpdateFolderFile() { return server.getUpdateFolderFile(); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
    public static int broadcast(String message, String permission) { return server.broadcast(message, permission); }
    @Deprecated
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }
    public static boolean unloadWorld(String name, boolean save) { return server.unloadWorld(name, save); }
    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world, save); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID uid) { return server.getWorld(uid); }
    public static PluginCommand getPluginCommand(String name) { return server.getPluginCommand(name); }

    /** The server's logger; before any server exists, the global logger. */
    public static Logger getLogger() { return server == null ? Logger.getLogger(Logger.GLOBAL_LOGGER_NAME) : server.getLogger(); }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException {
        return server.dispatchCommand(sender, commandLine);
    }

    @Deprecated
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    public static OfflinePlayer[] getOfflinePlayers() { return server.getOfflinePlayers(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static Inventory createInventory(InventoryHolder owner, InventoryType type) { return server.createInventory(owner, type); }
    public static Inventory createInventory(InventoryHolder owner, InventoryType type, String title) { return server.createInventory(owner, type, title); }
    public static Inventory createInventory(InventoryHolder owner, int size) { return server.createInventory(owner, size); }
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }

    /** The server's item factory; item stacks made before a server exists use the host's plain one. */
    public static ItemFactory getItemFactory() {
        return server == null ? standin.host.HostItemFactory.INSTANCE : server.getItemFactory();
    }

    public static boolean isPrimaryThread() { return server != null && server.isPrimaryThread(); }
    public static Entity getEntity(UUID uuid) { return server.getEntity(uuid); }
    public static void shutdown() { server.shutdown(); }
    public static int getCurrentTick() { return server.getCurrentTick(); }
    public static double[] getTPS() { return server.getTPS(); }
}
