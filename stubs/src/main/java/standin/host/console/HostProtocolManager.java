// Stand-in host: the ProtocolManager behind ProtocolLibrary. A client packet the console builds
// runs the receiving listeners (receive) and the host applies it unless cancelled; a sent packet
// runs the sending listeners and, unless cancelled, goes to the sink, which records it on the
// player and prints "[packet Steve] SPAWN_ENTITY id=.. ...".
package standin.host.console;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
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

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class HostProtocolManager implements ProtocolManager {

    private static volatile HostProtocolManager current = new HostProtocolManager();

    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();
    private volatile BiConsumer<Player, PacketContainer> sink = (p, c) -> { };

    public static HostProtocolManager current() {
        return current;
    }

    /** A fresh manager for a new host start, so an earlier host's listeners are gone. */
    static HostProtocolManager reset() {
        current = new HostProtocolManager();
        return current;
    }

    void sink(BiConsumer<Player, PacketContainer> sink) {
        this.sink = sink;
    }

    @Override
    public void sendServerPacket(Player receiver, PacketContainer packet) {
        PacketEvent event = PacketEvent.fromServer(this, packet, receiver);
        dispatch(event, true);
        if (!event.isCancelled()) sink.accept(receiver, packet);
    }

    /** Runs the receiving listeners; the host applies the packet only if the event is not cancelled. */
    PacketEvent receive(Player sender, PacketContainer packet) {
        PacketEvent event = PacketEvent.fromClient(this, packet, sender);
        dispatch(event, false);
        return event;
    }

    private void dispatch(PacketEvent event, boolean sending) {
        PacketType type = event.getPacketType();
        List<PacketListener> wanted = new ArrayList<>();
        for (PacketListener l : listeners) {
            if (whitelist(l, sending).getTypes().contains(type)) wanted.add(l);
        }
        // Stable sort: LOWEST first, MONITOR last, registration order within a priority. As in
        // ProtocolLib, a cancelled event still reaches the later listeners.
        wanted.sort(Comparator.comparing(l -> whitelist(l, sending).getPriority()));
        for (PacketListener l : wanted) {
            try {
                if (sending) l.onPacketSending(event);
                else l.onPacketReceiving(event);
            } catch (Throwable t) {
                Bukkit.getLogger().log(Level.SEVERE, "[ProtocolLib] Unhandled exception in "
                        + l.getClass().getName() + " for " + type.name(), t);
            }
        }
    }

    private static ListeningWhitelist whitelist(PacketListener l, boolean sending) {
        return sending ? l.getSendingWhitelist() : l.getReceivingWhitelist();
    }

    @Override
    public void addPacketListener(PacketListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removePacketListener(PacketListener listener) {
        listeners.remove(listener);
    }

    @Override
    public PacketContainer createPacket(PacketType type) {
        return new PacketContainer(type);
    }
}
