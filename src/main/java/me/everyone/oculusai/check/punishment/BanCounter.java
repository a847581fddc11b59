package me.everyone.oculusai.check.punishment;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Counts how often each player has been punished, so that punishment can escalate to a ban.
 *
 * <p>The counts and the players this plugin has banned are kept in bans.yml. A ban starts the player's count over,
 * and so does being seen again after the ban was lifted.
 */
public final class BanCounter implements Service {

    private final OculusAI plugin;

    // Concurrent, since counts may be read and written from more than one thread.
    private final Map<UUID, Integer> counts = new ConcurrentHashMap<>();

    /** Players the auto-ban has taken and who have not been seen since. */
    private final Set<UUID> bannedByUs = ConcurrentHashMap.newKeySet();

    public BanCounter(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        reload();
    }

    @Override
    public void disable() {
        counts.clear();
        bannedByUs.clear();
    }

    @Override
    public void reload() {
        counts.clear();
        bannedByUs.clear();
        File file = file();
        // With no file, both sets stay empty; the file is only written on the first save.
        if (!file.isFile()) return;

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = config.getConfigurationSection("counts");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                UUID uuid = parse(key);
                // Negative stored counts are read as zero, and keys that are not UUIDs are skipped
                // with a warning.
                if (uuid != null) counts.put(uuid, Math.max(0, section.getInt(key)));
            }
        }
        for (String key : config.getStringList("banned")) {
            UUID uuid = parse(key);
            if (uuid != null) bannedByUs.add(uuid);
        }
    }

    /** Records one punishment and returns the new total. */
    public int record(UUID uuid) {
        // merge is atomic per key. The first punishment gives 1.
        int total = counts.merge(uuid, 1, Integer::sum);
        // Every punishment rewrites the whole file on the calling thread.
        save();
        return total;
    }

    public int count(UUID uuid) {
        return counts.getOrDefault(uuid, 0);
    }

    /** Remembers that the player was banned, and starts their count over. */
    public void banned(UUID uuid) {
        counts.remove(uuid);
        bannedByUs.add(uuid);
        save();
    }

    /**
     * Notices when a banned player is seen again, meaning the ban was lifted, and starts their count again from zero.
     */
    public void seen(UUID uuid) {
        // remove is true only for a marked player, so ordinary joins never touch the count or the
        // file.
        if (bannedByUs.remove(uuid)) {
            counts.remove(uuid);
            save();
            plugin.getLogger().info("Ban lifted for " + uuid + " - their punishment count starts again.");
        }
    }

    /** Whether the auto-ban has taken this player and they have not been seen since. */
    public boolean bannedByUs(UUID uuid) {
        return bannedByUs.contains(uuid);
    }

    /** Forgets a player's count and ban mark. */
    public void forget(UUID uuid) {
        // Saves only when either the count or the mark actually existed.
        boolean changed = counts.remove(uuid) != null;
        changed |= bannedByUs.remove(uuid);
        if (changed) save();
    }

    private UUID parse(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException malformed) {
            plugin.getLogger().warning("Ignoring a malformed UUID in bans.yml: " + value);
            return null;
        }
    }

    /** Writes synchronously, one save at a time, so an older snapshot cannot land after a newer one. */
    private synchronized void save() {
        // Built fresh from memory on each save, so the file mirrors the maps exactly. If the write
        // fails, the file on disk keeps its previous content.
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<UUID, Integer> entry : counts.entrySet()) {
            // Stored as "counts.<uuid>: n".
            config.set("counts." + entry.getKey(), entry.getValue());
        }
        config.set("banned", bannedByUs.stream().map(UUID::toString).toList());
        try {
            config.save(file());
        } catch (IOException failure) {
            plugin.getLogger().log(Level.WARNING, "Could not save bans.yml: the ban counts will reset after a restart.", failure);
        }
    }

    private File file() {
        return new File(plugin.getDataFolder(), "bans.yml");
    }
}
