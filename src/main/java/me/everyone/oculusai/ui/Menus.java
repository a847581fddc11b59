package me.everyone.oculusai.ui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.ui.gui.Menu;
import me.everyone.oculusai.ui.menu.ChecksMenu;
import me.everyone.oculusai.ui.menu.DashboardMenu;
import me.everyone.oculusai.ui.menu.JournalMenu;
import me.everyone.oculusai.ui.menu.SessionsMenu;
import me.everyone.oculusai.ui.menu.SettingsMenu;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;

/**
 * Opens the menus by name and routes the clicks and closes of each viewer to the menu they have
 * open. While a menu is open every click and drag in that view is cancelled, the viewer's own
 * inventory included, so a shift click cannot move an item into or out of the menu.
 */
public final class Menus implements Service, Listener {

    private final OculusAI plugin;
    /** The menu each viewer has open now. */
    private final Map<UUID, Menu> open = new ConcurrentHashMap<>();

    public Menus(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Closes what is still open, since a menu left open after the plugin stopped would let its
     * items be taken out.
     */
    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
        for (UUID id : open.keySet()) {
            Player viewer = plugin.getServer().getPlayer(id);
            if (viewer != null) {
                viewer.closeInventory();
            }
        }
        open.clear();
    }

    public void openDashboard(Player player) {
        new DashboardMenu(plugin, player).open();
    }

    public void openJournal(Player player) {
        new JournalMenu(plugin, player).open();
    }

    public void openChecks(Player player) {
        new ChecksMenu(plugin, player).open();
    }

    public void openSettings(Player player) {
        new SettingsMenu(plugin, player).open();
    }

    public void openSessions(Player player) {
        new SessionsMenu(plugin, player).open();
    }

    /** Called by {@link Menu#open()} once its inventory is showing. */
    public void opened(Player viewer, Menu menu) {
        open.put(viewer.getUniqueId(), menu);
    }

    // HIGHEST so the cancel stands whatever another plugin's listener did.
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        Menu menu = open.get(event.getWhoClicked().getUniqueId());
        Inventory top = event.getView().getTopInventory();
        if (menu == null || menu.inventory() != top) {
            return;
        }
        event.setCancelled(true);
        // Raw slots below the top inventory's size are the menu's own; higher ones are the
        // viewer's inventory, e.g. raw slot 45 in a 45-slot menu is their first inventory slot.
        int slot = event.getRawSlot();
        if (slot >= 0 && slot < top.getSize()) {
            menu.click(slot, event.getClick());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        Menu menu = open.get(event.getWhoClicked().getUniqueId());
        if (menu != null && menu.inventory() == event.getView().getTopInventory()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        Menu menu = open.get(id);
        // Opening a menu from another one closes the old inventory first; the new menu is already
        // tracked then and must stay.
        if (menu != null && menu.inventory() == event.getInventory()) {
            open.remove(id, menu);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        open.remove(event.getPlayer().getUniqueId());
    }
}
