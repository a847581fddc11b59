package me.everyone.oculusai.storage;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.detection.crystal.CrystalSchema;
import me.everyone.oculusai.network.UploadQueue;
import me.everyone.oculusai.player.PlayerData;

/**
 * Interactive Crystal dataset collection — records enrolled players during a session and submits
 * each player's samples as one labelled, tick-grouped Crystal dataset.
 */
public final class CrystalDataset implements Service {

    /** One enrolled player and the label their samples carry. */
    public record Entry(UUID uuid, String name, String label) {}

    /**
     * Entries live here until unenrolled. disable() and stop() end recording but never clear the
     * roster, so the same players carry over into the next session.
     */
    private final OculusAI plugin;
    /**
     * Keyed by UUID, so each player holds at most one entry and one label.
     */
    private final Map<UUID, Entry> roster = new ConcurrentHashMap<>();
    private volatile boolean collecting;

    public CrystalDataset(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void disable() {
        // Stop every recorder and end the session.
        for (Entry entry : roster.values()) {
            // Players who are offline are skipped, and their recorders are left untouched.
            PlayerData data = plugin.data().get(entry.uuid());
            if (data != null) {
                data.crystal().recording(false);
            }
        }
        collecting = false;
    }

    /** Enrol a player with the supplied label (replacing an earlier entry). */
    public void enrol(PlayerData data, String label) {
        // Replacing an entry changes the label on samples submitted later. Samples already
        // buffered are not relabelled.
        roster.put(data.uuid(), new Entry(data.uuid(), data.name(), label));
        // Outside a session the player only joins the roster. Recording begins when start() runs.
        if (collecting) {
            data.crystal().recording(true);
        }
    }

    /** Remove a player from the dataset and stop recording them. */
    public boolean unenrol(UUID uuid) {
        Entry removed = roster.remove(uuid);
        // Recording stops even when the player was never enrolled. The return value reports only
        // whether an entry was removed.
        PlayerData data = plugin.data().get(uuid);
        if (data != null) {
            data.crystal().recording(false);
        }
        return removed != null;
    }

    /** Resolve an enrolled player by name (case-insensitive), or {@code null}. */
    public Entry byName(String name) {
        // Iteration order is unspecified, so if two entries share a name, either may be returned.
        for (Entry entry : roster.values()) {
            if (entry.name().equalsIgnoreCase(name)) {
                return entry;
            }
        }
        return null;
    }

    /** The current roster. */
    public Collection<Entry> roster() {
        // A live view backed by the roster map, not a copy.
        return roster.values();
    }

    /** Whether a collection session is running. */
    public boolean collecting() {
        return collecting;
    }

    /** Buffered sample count for a player, or -1 if they are not on the server. */
    public int recorded(UUID uuid) {
        PlayerData data = plugin.data().get(uuid);
        // -1 marks an offline player, which is distinct from an online player with zero samples.
        return data == null ? -1 : data.crystal().recorded();
    }

    /** Start recording the whole roster. Returns how many started. */
    public int start() {
        // The flag is set before the loop, so a player enrolled while it runs still starts
        // recording.
        collecting = true;
        int started = 0;
        for (Entry entry : roster.values()) {
            PlayerData data = plugin.data().get(entry.uuid());
            if (data != null) {
                data.crystal().recording(true);
                started++;
            }
        }
        return started;
    }

    /** Whether the connected service accepts Crystal datasets (offers schema 8). */
    public boolean serviceAccepts() {
        Set<Integer> offered = plugin.api().serviceSchemas();
        // An empty offer list counts as accepting.
        return offered.isEmpty() || offered.contains(CrystalSchema.VERSION);
    }

    /**
     * Stop the session and upload every recorder's dataset, aligned with its tick-cadence context
     * channels, as a labelled Crystal dataset per player.
     *
     * @return the upload future of each submitted player, keyed by name.
     */
    public Map<String, CompletableFuture<Integer>> stop() {
        collecting = false;
        // Insertion-ordered. A player with no samples or who is offline gets no key at all.
        Map<String, CompletableFuture<Integer>> results = new LinkedHashMap<>();
        for (Entry entry : roster.values()) {
            PlayerData data = plugin.data().get(entry.uuid());
            if (data == null) {
                continue;
            }
            data.crystal().recording(false);
            List<List<double[]>> drained = data.crystal().drain();
            // drain() returns the sample rows at index 0 and the tick-context rows at index 1.
            List<double[]> rows = drained.get(0);
            List<double[]> ticks = drained.get(1);
            // An empty recorder is dropped rather than uploaded, even when it has tick rows.
            if (rows.isEmpty()) {
                continue;
            }
            UploadQueue.Batch batch = new UploadQueue.Batch(
                    entry.label(), entry.name(), entry.uuid().toString(), CrystalSchema.COLUMNS,
                    rows, true, "manual", entry.uuid().toString(), List.of(), CrystalSchema.VERSION,
                    ticks, CrystalSchema.TICK_CHANNELS);
            results.put(entry.name(), plugin.uploads().submit(batch));
        }
        return results;
    }
}
