// Stand-in host: the implementation of ProtocolLib's ProtocolManager behind
// ProtocolLibrary.getProtocolManager(). There is no network: a client packet the console builds is
// passed through the receiving listeners (receive) and the host applies it unless cancelled; a
// server packet runs the sending listeners and, unless cancelled, is handed to the sink, which
// records it on the player and prints "[packet Steve] SPAWN_ENTITY id=.. ...".
package standin.host.console;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.ListeningWhitelist;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The host's protocol manager: listeners by priority, packets recorded instead of sent. */
public final class HostProtocolManager implements ProtocolManager {

    private static volatile HostProtocolManager current = new HostProtocolManager();

    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();
    private volatile BiConsumer<Player, PacketContainer> sink = (p, c) -> { };
    private final Logger logger = Logger.getLogger("ProtocolLib");

    /** The manager of the running host. */
    public static HostProtocolManager current() {
        return current;
    }

    /** A fresh manager for a new host start (listeners of an earlier host are dropped). */
    public static HostProtocolManager reset() {
        current = new HostProtocolManager();
        return current;
    }

    /** Where sent packets that no listener cancelled go (the player's record and the output). */
    public void sink(BiConsumer<Player, PacketContainer> sink) {
        this.sink = sink;
    }

    @Override
    public void sendServerPacket(Player receiver, PacketContainer packet) {
        sendServerPacket(receiver, packet, true);
    }

    @Override
    public void sendServerPacket(Player receiver, PacketContainer packet, boolean filters) {
        if (receiver == null || packet == null) throw new IllegalArgumentException("null receiver or packet");
        PacketContainer out = packet;
        if (filters) {
            PacketEvent event = PacketEvent.fromServer(this, packet, receiver);
            dispatch(event, true);
            if (event.isCancelled()) return;
            out = event.getPacket();
        }
        sink.accept(receiver, out);
    }

    @Override
    public void receiveClientPacket(Player sender, PacketContainer packet) {
        receive(sender, packet);
    }

    /**
     * Runs the receiving listeners on a client packet and returns the event, so the host applies
     * the packet only when {@code !event.isCancelled()}.
     */
    public PacketEvent receive(Player sender, PacketContainer packet) {
        PacketEvent event = PacketEvent.fromClient(this, packet, sender);
        dispatch(event, false);
        return event;
    }

    private void dispatch(PacketEvent event, boolean sending) {
        PacketType type = event.getPacketType();
        List<PacketListener> wanted = new ArrayList<>();
        for (PacketListener l : listeners) {
            ListeningWhitelist w = sending ? l.getSendingWhitelist() : l.getReceivingWhitelist();
            if (w != null && w.getTypes().contains(type)) wanted.add(l);
        }
        // Stable sort: same priority keeps registration order, LOWEST first, MONITOR last.
        wanted.sort(Comparator.comparingInt((PacketListener l) -> priority(l, sending).ordinal()));
        for (PacketListener l : wanted) {
            try {
                if (sending) l.onPacketSending(event);
                else l.onPacketReceiving(event);
            } catch (Throwable t) {
                // As ProtocolLib does, a failing listener is logged and the others still run.
                logger.log(Level.SEVERE, "[ProtocolLib] Unhandled exception in "
                        + (sending ? "onPacketSending" : "onPacketReceiving") + " of "
                        + l.getClass().getName() + " for " + type.name(), t);
            }
        }
    }

    private static ListenerPriority priority(PacketListener l, boolean sending) {
        ListeningWhitelist w = sending ? l.getSendingWhitelist() : l.getReceivingWhitelist();
        return w.getPriority();
    }

    @Override
    public void addPacketListener(PacketListener listener) {
        if (listener == null) throw new IllegalArgumentException("listener cannot be null");
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removePacketListener(PacketListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void removePacketListeners(Plugin plugin) {
        listeners.removeIf(l -> l.getPlugin() == plugin);
    }

    @Override
    public PacketContainer createPacket(PacketType type) {
        return new PacketContainer(type);
    }

    /** How many listeners are registered (shown by the host's checks on stop). */
    public int listenerCount() {
        return listeners.size();
    }
}
