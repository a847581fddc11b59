package me.everyone.oculusai.player;

import java.util.UUID;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Gives every online player their {@link PlayerData} and keeps it in step with the player's life:
 * made on join, dropped on quit, reset on death and respawn, told of teleports. Owns the registry,
 * the entity tracker and the setup notice, and enables and disables the tracker with itself.
 */
public final class Players implements Service, Listener {

    private final OculusAI plugin;
    private final PlayerRegistry registry = new PlayerRegistry();
    private final EntityTracker tracker;
    private final SetupNotifier setup;

    public Players(OculusAI plugin) {
        this.plugin = plugin;
        this.tracker = new EntityTracker(plugin);
        this.setup = new SetupNotifier(plugin);
    }

    @Override
    public void enable() {
        tracker.enable();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // After a reload of the plugin the players are already here and will not join again.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            registry.add(new PlayerData(plugin, online));
        }
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
        tracker.disable();
        registry.clear();
    }

    public PlayerRegistry registry() {
        return registry;
    }

    public EntityTracker tracker() {
        return tracker;
    }

    public SetupNotifier setup() {
        return setup;
    }

    /**
     * LOWEST, so the data exists before any other join handler (the resource pack, the test
     * arena) looks the player up.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        registry.add(new PlayerData(plugin, player));
        // A player the auto-ban took who is back has had the ban lifted: their count starts over.
        plugin.banCounter().seen(player.getUniqueId());
        tracker.follow(player);
        plugin.replays().follow(player);
        setup.greet(player);
    }

    /** MONITOR, so the other quit handlers can still read the player's data. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        registry.remove(uuid);
        plugin.detection().forget(uuid);
        plugin.checks().forget(uuid);
        tracker.forget(player);
        tracker.unfollow(player);
        plugin.replays().forget(uuid);
        plugin.replays().unfollow(player);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        reset(event.getEntity());
    }

    /** Again on respawn: samples that arrived between the death and the respawn are stale too. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        reset(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        moved(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        moved(event.getPlayer());
    }

    private void reset(Player player) {
        PlayerData data = registry.get(player);
        if (data != null) data.resetAfterDeath();
    }

    /**
     * The camera jumped without the player turning it, so the next sample is marked a teleport
     * and the crystal frames, whose distances belong to the old place, start over.
     */
    private void moved(Player player) {
        PlayerData data = registry.get(player);
        if (data == null) return;
        data.markTeleport();
        data.crystal().reset();
    }
}
