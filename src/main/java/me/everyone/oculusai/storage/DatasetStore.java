package me.everyone.oculusai.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.core.TickLoop;
import me.everyone.oculusai.detection.Detection;
import me.everyone.oculusai.network.UploadQueue;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Interactive aim dataset collection - records enrolled players during a session and submits each
 * player's windows as labelled sessions in the old schema (feature columns), the new one (columns
 * with their ticks), or both from the same capture.
 */
public final class DatasetStore implements Service {

    /** One enrolled player and the label their windows carry. */
    public record RosterEntry(UUID uuid, String name, String label) {}

    /** One capture sent as two sessions, one per schema. */
    public static final int BOTH = 0;
    /** Not a schema name; parseSchema's answer for anything it does not know. */
    public static final int UNKNOWN = -1;
    /** Resolved to a concrete schema from what the service offers, see {@link #effectiveSchema()}. */
    public static final int AUTO = -2;
    /** Feature version of the window columns the column models read. */
    public static final int OLD = 6;
    /** Feature version of the columns with every tick of the window, which the trajectory model reads. */
    public static final int NEW = 7;

    private final OculusAI plugin;
    /**
     * Keyed by UUID, so each player holds at most one entry and one label. stop() and disable()
     * end recording but keep the roster, so the same cast carries over into the next session.
     */
    private final Map<UUID, RosterEntry> roster = new ConcurrentHashMap<>();
    private volatile boolean collecting;
    private volatile int schema = BOTH;
    /** The progress lines of the running session; null when idle. */
    private TickLoop.Handle progress;

    public DatasetStore(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void disable() {
        stopProgress();
        // Recorded rows stay on the PlayerData; nothing is sent at shutdown, as with the crystal
        // dataset.
        for (RosterEntry entry : roster.values()) {
            PlayerData data = plugin.data().get(entry.uuid());
            if (data != null) data.recording(false);
        }
        collecting = false;
    }

    /** Whether the word is a label, "cheater" or "legit" in any case. */
    public static boolean isLabel(String word) {
        return word != null && (word.equalsIgnoreCase("cheater") || word.equalsIgnoreCase("legit"));
    }

    /**
     * The schema a train argument names: "both" 0, "old" and "new" their feature versions, "auto"
     * -2, and -1 for anything else (so "train nonsense" gets the usage).
     */
    public static int parseSchema(String name) {
        if (name == null) return UNKNOWN;
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "both" -> BOTH;
            case "old" -> OLD;
            case "new" -> NEW;
            case "auto" -> AUTO;
            default -> UNKNOWN;
        };
    }

    /** The word parseSchema reads back as this schema, e.g. 7 gives "new". */
    public static String schemaName(int schema) {
        return switch (schema) {
            case BOTH -> "both";
            case OLD -> "old";
            case NEW -> "new";
            case AUTO -> "auto";
            default -> "unknown";
        };
    }

    /** The schema the next stop() sends; AUTO is resolved when it is read. */
    public void setSchema(int schema) {
        this.schema = schema;
    }

    /**
     * The schema set, with auto resolved from the feature versions the service offers: new when it
     * takes them, else old, else both. An empty offer (service not asked yet) also gives both, so
     * nothing recorded is left out.
     */
    public int effectiveSchema() {
        int chosen = schema;
        if (chosen != AUTO) return chosen;
        Set<Integer> offered = plugin.api().serviceSchemas();
        if (offered.contains(NEW)) return NEW;
        if (offered.contains(OLD)) return OLD;
        return BOTH;
    }

    /** Enrol a player with the label (replacing an earlier entry); they record at once in a running session. */
    public void enrol(PlayerData data, String label) {
        // A new label applies to what is sent at stop(), windows recorded earlier included.
        roster.put(data.uuid(), new RosterEntry(data.uuid(), data.name(), label));
        if (collecting) data.recording(true);
    }

    /** Take a player off the roster and stop recording them; returns whether an entry went. */
    public boolean unenrol(UUID uuid) {
        RosterEntry removed = roster.remove(uuid);
        PlayerData data = plugin.data().get(uuid);
        if (data != null) data.recording(false);
        return removed != null;
    }

    /** The roster entry of a player, or null. */
    public RosterEntry entry(UUID uuid) {
        return uuid == null ? null : roster.get(uuid);
    }

    /** The roster entry whose stored name matches in any case, or null. */
    public RosterEntry entryByName(String name) {
        if (name == null) return null;
        for (RosterEntry entry : roster.values()) {
            if (entry.name() != null && entry.name().equalsIgnoreCase(name)) return entry;
        }
        return null;
    }

    /** The current roster, a live view. */
    public Collection<RosterEntry> roster() {
        return roster.values();
    }

    /** Whether a recording session is running. */
    public boolean collecting() {
        return collecting;
    }

    /**
     * Start recording every online roster player and tell the sender each one's recorded windows
     * every recording.progress-seconds until stop(). Returns how many started.
     */
    public int start(CommandSender sender) {
        collecting = true;
        int started = 0;
        for (RosterEntry entry : roster.values()) {
            PlayerData data = plugin.data().get(entry.uuid());
            if (data != null) {
                data.recording(true);
                started++;
            }
        }
        // A second train replaces the progress of the first, so one sender gets one set of lines.
        stopProgress();
        int seconds = plugin.config().progressSeconds();
        // 0 or less turns the progress lines off; 15 gives a line per player every 300 ticks.
        if (seconds > 0) {
            long period = seconds * 20L;
            progress = plugin.ticks().every(period, () -> report(sender));
        }
        return started;
    }

    private void report(CommandSender sender) {
        // A player who typed train and then left gets nothing; the session itself runs on.
        if (sender instanceof Player player && !player.isOnline()) return;
        String prefix = plugin.config().prefix();
        for (RosterEntry entry : roster.values()) {
            PlayerData data = plugin.data().get(entry.uuid());
            String line = data == null
                    ? plugin.lang().text("dataset.progress-offline", Map.of("player", entry.name(), "label", entry.label()))
                    : plugin.lang().text("dataset.progress", Map.of("player", entry.name(), "label", entry.label(),
                            "value", Integer.toString(data.recordedCount())));
            sender.sendMessage(prefix + line);
        }
    }

    private void stopProgress() {
        if (progress != null) {
            progress.cancel();
            progress = null;
        }
    }

    /**
     * Stop the session and send each recording player's windows through the upload queue: old as
     * the feature columns, new as the columns with their ticks, both as one session of each with
     * its own feature version.
     *
     * @return each session's future of stored windows (null when refused), keyed by player name;
     *         with both, "Steve (old)" and "Steve (new)". A player with nothing recorded, or who is
     *         offline, gets no key.
     */
    public Map<String, CompletableFuture<Integer>> stop() {
        collecting = false;
        stopProgress();
        int resolved = effectiveSchema();
        Map<String, CompletableFuture<Integer>> results = new LinkedHashMap<>();
        for (RosterEntry entry : roster.values()) {
            PlayerData data = plugin.data().get(entry.uuid());
            if (data == null) continue;
            data.recording(false);
            PlayerData.Recorded recorded = data.drainRecorded();
            if (recorded.rows().isEmpty()) continue;
            if (resolved == OLD || resolved == BOTH) {
                results.put(resolved == BOTH ? entry.name() + " (old)" : entry.name(),
                        plugin.uploads().submit(batch(entry, recorded, OLD)));
            }
            if (resolved == NEW || resolved == BOTH) {
                results.put(resolved == BOTH ? entry.name() + " (new)" : entry.name(),
                        plugin.uploads().submit(batch(entry, recorded, NEW)));
            }
        }
        return results;
    }

    private static UploadQueue.Batch batch(RosterEntry entry, PlayerData.Recorded recorded, int version) {
        String uuid = entry.uuid().toString();
        // Each session gets its own capture id (the short constructor), so the service keeps the
        // old and the new session of one capture apart instead of taking the second as a resend.
        if (version == OLD) {
            return new UploadQueue.Batch(entry.label(), entry.name(), uuid, recorded.names(),
                    new ArrayList<>(recorded.rows()), true, "manual", uuid, recorded.context(), OLD);
        }
        return new UploadQueue.Batch(entry.label(), entry.name(), uuid, recorded.names(),
                new ArrayList<>(recorded.rows()), true, "manual", uuid, recorded.context(), NEW,
                recorded.ticks(), Detection.TICK_CHANNELS);
    }

    /**
     * Ask the service to delete that player's stored windows of that label.
     *
     * @return how many went, or null when the service did not answer or refused.
     */
    public CompletableFuture<Integer> remove(String uuid, String label) {
        return plugin.api().deleteSamples(uuid, label);
    }
}
