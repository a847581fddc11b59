package me.everyone.oculusai.player;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * The {@link PlayerData} of every online player, by UUID. Players fills and empties it on join
 * and quit; packet threads, the detection loop and commands read it at the same time.
 */
public final class PlayerRegistry {

    private final Map<UUID, PlayerData> byUuid = new ConcurrentHashMap<>();

    /** The player's data, or null for null or a player without any (not joined through us). */
    public PlayerData get(Player player) {
        return player == null ? null : byUuid.get(player.getUniqueId());
    }

    public PlayerData get(UUID uuid) {
        return uuid == null ? null : byUuid.get(uuid);
    }

    /** The online player of that name in any case ("steve" finds Steve), or null. */
    public PlayerData byName(String name) {
        if (name == null) return null;
        for (PlayerData data : byUuid.values()) {
            if (data.name().equalsIgnoreCase(name)) return data;
        }
        return null;
    }

    /** A snapshot, so a join or quit while a caller loops over it changes nothing under it. */
    public Collection<PlayerData> all() {
        return List.copyOf(byUuid.values());
    }

    /** Keeps a joined player's data, unless they already have some (online at enable and joining). */
    void add(PlayerData data) {
        byUuid.putIfAbsent(data.uuid(), data);
    }

    void remove(UUID uuid) {
        byUuid.remove(uuid);
    }

    void clear() {
        byUuid.clear();
    }
}
