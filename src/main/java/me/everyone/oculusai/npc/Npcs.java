package me.everyone.oculusai.npc;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * The practice NPCs of the test arena: one at each station, alternating an endless mover with a
 * stationary one that can die. They are packets only, through {@link NpcProtocol}; an attack on
 * one that no check cancelled plays its hurt animation and, unless endless, costs it health.
 */
public final class Npcs implements Service, Listener {

    /**
     * Far above the ids the server hands its own entities (which count up from 1 per start), so
     * an attack on 1000000001 can only mean an NPC.
     */
    private static final int FIRST_ID = 1_000_000_000;
    /** Every other station holds one that stands still and falls after a few hits. */
    private static final NpcOptions TARGET = new NpcOptions(-1.0, true, false);

    private final OculusAI plugin;
    private final List<Npc> npcs = new CopyOnWriteArrayList<>();
    private NpcProtocol protocol;
    private PacketListener listener;

    public Npcs(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        // Without the arena there is nothing to show, so no listener is registered either.
        if (!plugin.config().testServerEnabled()) return;
        protocol = new ProtocolLibNpcProtocol();
        // MONITOR runs after PacketBridge's HIGHEST, so a hit the hitbox or wall check cancelled
        // is seen as cancelled here and plays nothing.
        listener = new PacketAdapter(plugin, ListenerPriority.MONITOR,
                PacketType.Play.Client.USE_ENTITY) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                try {
                    attacked(event);
                } catch (Throwable t) {
                    plugin.getLogger().log(Level.WARNING, "Error reading an NPC attack", t);
                }
            }
        };
        ProtocolLibrary.getProtocolManager().addPacketListener(listener);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        if (listener != null) {
            ProtocolLibrary.getProtocolManager().removePacketListener(listener);
            listener = null;
        }
        HandlerList.unregisterAll(this);
        npcs.forEach(Npc::remove);
        npcs.clear();
    }

    /**
     * Puts one NPC at each station, replacing any there were; the TestServer calls it once the
     * arena is built.
     */
    void populate(List<Location> stations) {
        if (protocol == null) return;
        npcs.forEach(Npc::remove);
        npcs.clear();
        for (int i = 0; i < stations.size(); i++) {
            String name = plugin.lang().text("npc.name", Map.of("number", Integer.toString(i + 1)));
            // A profile name holds at most 16 characters.
            if (name.length() > 16) name = name.substring(0, 16);
            Npc npc = new Npc(plugin, protocol, FIRST_ID + i + 1, name, stations.get(i),
                    i % 2 == 0 ? NpcOptions.DEFAULT : TARGET);
            npcs.add(npc);
            npc.start();
        }
    }

    /** Sends the player every shown NPC's tab name again, e.g. with the bot glyph once the pack applied. */
    public void refreshTab(Player player) {
        for (Npc npc : npcs) {
            plugin.platform().onRegion(location(npc), () -> npc.refreshTab(player));
        }
    }

    /** How many NPCs are standing, for the arena sidebar; a dead one counts again once back. */
    int alive() {
        int count = 0;
        for (Npc npc : npcs) {
            if (npc.alive()) count++;
        }
        return count;
    }

    /** The NPC with this entity id, or null. */
    private Npc byId(int entityId) {
        for (Npc npc : npcs) {
            if (npc.entityId() == entityId) return npc;
        }
        return null;
    }

    private void attacked(PacketEvent event) {
        if (event.isCancelled() || event.getPlayer() == null) return;
        WrappedEnumEntityUseAction action = event.getPacket().getEnumEntityUseActions().readSafely(0);
        if (action == null || action.getAction() != EnumWrappers.EntityUseAction.ATTACK) return;
        Integer target = event.getPacket().getIntegers().readSafely(0);
        Npc npc = target == null ? null : byId(target);
        if (npc == null) return;
        Player attacker = event.getPlayer();
        // Packets arrive off the game thread; the NPC's state belongs to its station's region.
        plugin.platform().onRegion(location(npc), () -> npc.hit(attacker));
    }

    /** A player's client drops every entity when they respawn, so the NPCs are shown again. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        for (Npc npc : npcs) {
            plugin.platform().onRegion(location(npc), () -> npc.forget(event.getPlayer()));
        }
    }

    private static Location location(Npc npc) {
        return new Location(npc.world(), npc.x(), npc.y(), npc.z());
    }
}
