/*
 * Mirrors end crystal visibility per player by watching the spawn-entity and entity-destroy
 * packets the server sends and forwarding them to that player's crystal state in PlayerData.
 * enable() registers one ProtocolLib listener and disable() removes it. handle() skips cancelled
 * packets and players with no data. A spawn reports its id, whether its type is END_CRYSTAL, and
 * its x, y and z. A destroy reports each id in its list. Non-crystal spawns are still passed on,
 * with the crystal flag false.
 */
package me.everyone.oculusai.packet;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;

import java.util.List;
import java.util.logging.Level;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.entity.EntityType;

/**
 * Watches outbound spawn/destroy packets for end crystals.
 *
 * Because we listen to what the server *actually sends*, each watcher's
 * crystal state follows the entities that player was really shown.
 */
public final class CrystalPackets implements Service {

    private final OculusAI plugin;
    private final ProtocolManager protocolManager = ProtocolLibrary.getProtocolManager();
    private PacketListener listener;

    public CrystalPackets(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        // MONITOR runs after every other priority, so the cancelled flag read in handle is the
        // final one.
        listener = new PacketAdapter(plugin, ListenerPriority.MONITOR,
                PacketType.Play.Server.SPAWN_ENTITY,
                PacketType.Play.Server.ENTITY_DESTROY) {
            @Override
            public void onPacketSending(PacketEvent event) {
                try {
                    handle(event);
                } catch (Throwable t) {
                    plugin.getLogger().log(Level.WARNING,
                            "Error reading " + event.getPacket().getType(), t);
                }
            }
        };
        protocolManager.addPacketListener(listener);
    }

    @Override
    public void disable() {
        // A second disable(), or one without enable(), finds listener null and does nothing.
        if (listener != null) {
            protocolManager.removePacketListener(listener);
            listener = null;
        }
    }

    private void handle(PacketEvent event) {
        // A cancelled packet never reaches the client, so it must not change that player's view.
        if (event.isCancelled() || event.getPlayer() == null) return;

        PlayerData data = plugin.data().get(event.getPlayer());
        if (data == null) return;

        PacketContainer packet = event.getPacket();
        if (event.getPacketType() == PacketType.Play.Server.SPAWN_ENTITY) {
            Integer id = packet.getIntegers().readSafely(0);
            if (id == null) return;

            EntityType type = packet.getEntityTypeModifier().readSafely(0);
            // Compared by enum name rather than by constant.
            boolean crystal = type != null && type.name().equals("END_CRYSTAL");

            // SPAWN_ENTITY carries the position as doubles.
            data.crystal().spawned(id, crystal,
                    packet.getDoubles().read(0),
                    packet.getDoubles().read(1),
                    packet.getDoubles().read(2));
        } else {
            // Null when the packet carries no id list.
            List<Integer> ids = packet.getIntLists().readSafely(0);
            if (ids == null) return;
            for (int id : ids) {
                data.crystal().destroyed(id);
            }
        }
    }
}
