// Stand-in host: a player who is not online (org.bukkit.OfflinePlayer), answered from what the
// host remembers of him.
package standin.host;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class HostOfflinePlayer implements OfflinePlayer {

    private final HostServer server;
    private final UUID uuid;
    private final String name;

    HostOfflinePlayer(HostServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    @Override public boolean isOnline() { return getPlayer() != null; }

    @Override
    public String getName() {
        Player player = getPlayer();
        if (player != null) return player.getName();
        HostServer.Known record = server.known(uuid);
        return record != null && record.name != null ? record.name : name;
    }

    @Override public UUID getUniqueId() { return uuid; }
    private Player getPlayer() { return server.getPlayer(uuid); }

    @Override
    public long getFirstPlayed() {
        HostServer.Known record = server.known(uuid);
        return record == null ? 0 : record.firstPlayed;
    }

    @Override public boolean hasPlayedBefore() { return getFirstPlayed() > 0; }
    @Override public boolean isOp() { return server.isOp(uuid); }
    @Override public void setOp(boolean value) { server.setOp(uuid, getName(), value); }

    @Override
    public boolean equals(Object o) {
        // A Player with the same id never equals this here, though Bukkit's offline player
        // compares only the ids of any OfflinePlayer.
        return o instanceof OfflinePlayer other && !(o instanceof Player) && Objects.equals(uuid, other.getUniqueId());
    }

    @Override
    public int hashCode() { return uuid.hashCode(); }

    @Override
    public String toString() { return "HostOfflinePlayer[UUID=" + uuid + ", name=" + getName() + "]"; }
}
