package me.everyone.oculusai.player;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Players exempted from analysis.
 *
 * A player is exempt through the permission node or through the UUIDs kept in
 * bypass.yml; {@link #toggle} changes only the latter.
 */
public final class Bypass implements Service {

    private static final String PERMISSION = "oculusai.bypass";

    /** The settled state, and whether it reached disk. */
    public record Toggle(boolean enabled, boolean saved) {}

    private final OculusAI plugin;
    /**
     * This is a concurrent set because isBypassed can be read while reload or toggle rewrites it.
     * It rejects null, so toggle needs a non-null uuid.
     */
    private final Set<UUID> bypassed = ConcurrentHashMap.newKeySet();

    public Bypass(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        reload();
    }

    @Override
    public void disable() {
        bypassed.clear();
    }

    @Override
    public void reload() {
        // Clearing first means entries taken out of the file disappear. When there is no file the
        // list stays empty.
        bypassed.clear();

        var file = file();
        if (!file.isFile()) return;

        var yaml = YamlConfiguration.loadConfiguration(file);
        // An absent key yields an empty list. Each malformed entry is skipped on its own without
        // dropping the rest.
        for (String raw : yaml.getStringList("players")) {
            try {
                bypassed.add(UUID.fromString(raw));
            } catch (IllegalArgumentException badUuid) {
                plugin.getLogger().warning("Ignoring a malformed UUID in bypass.yml: " + raw);
            }
        }
    }

    public boolean isBypassed(Player player) {
        if (player == null) return false;
        // The permission is checked first and cannot be switched off by toggle. managed reports
        // list membership only.
        if (player.hasPermission(PERMISSION)) return true;
        return bypassed.contains(player.getUniqueId());
    }

    /** Whether {@code uuid} is on the list and so switchable here. */
    public boolean managed(UUID uuid) {
        return uuid != null && bypassed.contains(uuid);
    }

    /** Flips {@code uuid}'s exemption, persisting the result. */
    public synchronized Toggle toggle(UUID uuid) {
        boolean now = !bypassed.contains(uuid);

        // The whole next list is built so save writes it complete. Memory is updated even when the
        // write fails, and saved=false reports that.
        var next = new HashSet<>(bypassed);
        if (now) next.add(uuid);
        else next.remove(uuid);

        boolean saved = save(next);

        // Only this player changes, so a reader never sees the list emptied part-way.
        if (now) bypassed.add(uuid);
        else bypassed.remove(uuid);

        // Fresh state either way.
        clearState(uuid);

        return new Toggle(now, saved);
    }

    private void clearState(UUID uuid) {
        var data = plugin.data().get(uuid);
        // resetAfterDeath is reused here to wipe the player's analysis state.
        if (data != null) data.resetAfterDeath();

        plugin.alerts().forget(uuid);
        plugin.punishments().forget(uuid);
    }

    private boolean save(Set<UUID> entries) {
        var ids = new ArrayList<String>(entries.size());
        for (UUID uuid : entries) ids.add(uuid.toString());
        // Sorting keeps the file order the same for the same set of players.
        Collections.sort(ids); // a stable file diffs cleanly

        var out = new StringBuilder()
                .append("# Players exempted from analysis by /oai bypass.\n")
                .append("# UUIDs are used so a name change does not lose the exemption.\n");

        // An empty list is written as [] so that "players" still parses as a list on reload.
        if (ids.isEmpty()) {
            out.append("players: []\n");
        } else {
            out.append("players:\n");
            for (String id : ids) out.append("- ").append(id).append('\n');
        }

        try {
            // If the data folder is missing the write throws, and the toggle reports saved=false.
            Files.writeString(file().toPath(), out.toString(), StandardCharsets.UTF_8);
            return true;
        } catch (IOException fail) {
            plugin.getLogger().log(Level.WARNING, "Could not save bypass.yml", fail);
            return false;
        }
    }

    private File file() {
        return new File(plugin.getDataFolder(), "bypass.yml");
    }
}
