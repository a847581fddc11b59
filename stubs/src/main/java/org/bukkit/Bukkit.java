// Stand-in for org.bukkit.Bukkit (Paper 1.20/1.21 API): static accessors that hand each call to
// the one server set through setServer.
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Sets the server; a second one while one is set fails as on a real server. The host clears
     * it (null) when it stops, so tests can start one host after another.
     */
    public static void setServer(Server server) {
        if (Bukkit.server != null && server != null) {
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        }
        Bukkit.server = server;
    }

    /** The server's logger; before any server exists, the global logger. */
    public static Logger getLogger() {
        return server == null ? Logger.getLogger(Logger.GLOBAL_LOGGER_NAME) : server.getLogger();
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }

    /** The server's item factory; item stacks made before a server exists use the host's plain one. */
    public static ItemFactory getItemFactory() {
        return server == null ? standin.host.HostItemFactory.INSTANCE : server.getItemFactory();
    }

    public static boolean isPrimaryThread() {
        return server != null && server.isPrimaryThread();
    }
}
