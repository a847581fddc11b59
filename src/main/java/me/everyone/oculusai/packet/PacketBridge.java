/*
 * Routes incoming client attack, swing and movement packets into each player's PlayerData. For a
 * held player, every watched packet is cancelled before anything is recorded. An attack always
 * reaches the crystal state. Player-like targets also run the checks, which either cancel the
 * packet or record its aim error and critical state. Each movement packet updates ground, sprint
 * and crystal look state, then adds a sample to the window. Packets without look reuse the stored
 * yaw and pitch.
 */
package me.everyone.oculusai.packet;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;

import java.util.logging.Level;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.detection.AimGeometry;
import me.everyone.oculusai.detection.crystal.CrystalLook;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Single entry point for the client packets the analysis reads: attacks,
 * swings and movement.
 */
public final class PacketBridge implements Service {

    private final OculusAI plugin;
    private final ProtocolManager protocolManager = ProtocolLibrary.getProtocolManager();
    private PacketListener listener;

    public PacketBridge(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        // HIGHEST runs before MONITOR, so a cancellation made here is already set when monitoring
        // listeners read the packet.
        listener = new PacketAdapter(plugin, ListenerPriority.HIGHEST,
                PacketType.Play.Client.USE_ENTITY,
                PacketType.Play.Client.ARM_ANIMATION,
                PacketType.Play.Client.POSITION,
                PacketType.Play.Client.POSITION_LOOK,
                PacketType.Play.Client.LOOK,
                PacketType.Play.Client.GROUND) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                // One bad read must not take down the listener.
                try {
                    handle(event);
                } catch (Throwable t) {
                    plugin.getLogger().log(Level.SEVERE,
                            "Error reading " + event.getPacket().getType(), t);
                }
            }
        };
        protocolManager.addPacketListener(listener);
    }

    @Override
    public void disable() {
        if (listener != null) {
            protocolManager.removePacketListener(listener);
            listener = null;
        }
    }

    private void handle(PacketEvent event) {
        Player player = event.getPlayer();
        // Without PlayerData the packet passes untouched, with no hold check.
        PlayerData data = plugin.data().get(player);
        if (data == null) return;

        // The hold check comes before the type dispatch, so a held player's swings and moves are
        // not recorded either.
        if (plugin.punishments().isHeld(player.getUniqueId())) {
            // Held players have every watched packet cancelled.
            event.setCancelled(true);
            return;
        }

        PacketType type = event.getPacketType();
        if (type == PacketType.Play.Client.ARM_ANIMATION) {
            // Swings are noted whether or not the packet was cancelled, and are never cancelled
            // here.
            data.noteEmptySwing();
            return;
        }

        if (type == PacketType.Play.Client.USE_ENTITY) {
            // Already cancelled elsewhere: the attack never happened.
            if (event.isCancelled()) return;

            WrappedEnumEntityUseAction action = event.getPacket().getEnumEntityUseActions().readSafely(0);
            if (action == null || action.getAction() != EnumWrappers.EntityUseAction.ATTACK) return;

            // read(0) throws if the id is missing; the catch in onPacketReceiving logs it.
            int targetEntityId = event.getPacket().getIntegers().read(0);

            // Called before the player-like filter, so the crystal state hears of attacks on
            // crystals and every other entity.
            data.crystal().attackArrived(targetEntityId);

            // Only player-like targets go through the attack checks.
            if (!plugin.tracker().playerLike(targetEntityId)) return;

            // A failing check cancels the attack and skips markAttack, so only attacks let through
            // are recorded.
            if (plugin.checks().onAttack(player, data, targetEntityId)) {
                event.setCancelled(true);
            } else {
                // Recorded with the aim error and the state a critical depends on.
                data.markAttack(aimError(data, targetEntityId),
                        player.getFallDistance(), player.isOnGround(),
                        player.isSprinting(), critBlocked(player));
            }
            return;
        }

        if (isMovement(type)) {
            // Samples taken while gliding are dropped; the window starts over.
            if (player.isGliding()) {
                // Returning here also skips noteGround and noteSprint for this packet.
                data.clearWindow();
                return;
            }

            data.noteGround(player.isOnGround());
            data.noteSprint(player.isSprinting());

            // A move without look carries no camera, so the last known one is reused.
            if (type == PacketType.Play.Client.POSITION
                    || type == PacketType.Play.Client.GROUND) {
                // Runs before addSample, so the crystal look update sees the same angles as the
                // sample.
                CrystalLook.update(
                        plugin, player, data, data.lastYaw(), data.lastPitch());
                data.addSample(data.lastYaw(), data.lastPitch(), plugin.config().windowTicks(),
                        AimGeometry.of(plugin.tracker(),
                                data.entityId(), data.lastYaw(), data.lastPitch()),
                        player.isOnGround(), player.isSprinting());
                return;
            }

            // Each float falls back to the stored angle independently when absent. A packet with
            // only a yaw keeps the last pitch.
            float yaw = event.getPacket().getFloat().readSafely(0) != null
                    ? event.getPacket().getFloat().read(0) : data.lastYaw();
            float pitch = event.getPacket().getFloat().readSafely(1) != null
                    ? event.getPacket().getFloat().read(1) : data.lastPitch();
            CrystalLook.update(
                    plugin, player, data, yaw, pitch);
            data.addSample(yaw, pitch, plugin.config().windowTicks(),
                    AimGeometry.of(plugin.tracker(),
                            data.entityId(), yaw, pitch), player.isOnGround(),
                    player.isSprinting());
        }
    }

    /**
     * Angle between where the attacker last looked and where the target stands.
     */
    private double aimError(PlayerData data, int targetEntityId) {
        // The angle uses the yaw and pitch stored by the last movement packet, not anything read
        // from the attack packet.
        var attacker = plugin.tracker().get(data.entityId());
        var target = plugin.tracker().get(targetEntityId);
        return AimGeometry.angleTo(attacker, target, data.lastYaw(), data.lastPitch());
    }

    /**
     * Whether this attack rules a critical out: riding, in water, or blinded.
     */
    private boolean critBlocked(Player player) {
        // Any one of these alone rules the critical out.
        return player.isInsideVehicle()
                || player.isInWater()
                || player.hasPotionEffect(PotionEffectType.BLINDNESS);
    }

    private boolean isMovement(PacketType type) {
        // GROUND is included, so packets with only an on-ground flag also add a sample, using the
        // last look.
        return type == PacketType.Play.Client.POSITION
                || type == PacketType.Play.Client.POSITION_LOOK
                || type == PacketType.Play.Client.LOOK
                || type == PacketType.Play.Client.GROUND;
    }
}
