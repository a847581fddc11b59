package me.everyone.oculusai.storage;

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
 * The aim dataset that /ai ml data drives: records the roster during a session and sends each
 * player's windows as labelled sessions in the old schema, the new one, or both.
 */
public final class DatasetStore implements Service {

    /** One enrolled player and the label their windows carry. */
    public record RosterEntry(UUID uuid, String name, String label) {}

    /** Schemas: both (one capture, two sessions), unknown name, auto, and the two feature versions. */
    public static final int BOTH = 0, UNKNOWN = -1, AUTO = -2;
    private static final int OLD = 6, NEW = 7;

    private final OculusAI plugin;
    /** One entry a player; kept across sessions, so the same cast records again. */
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
        // As with the crystal dataset, nothing is sent at shutdown.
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

    /** "both" 0, "old"/"new" their feature versions, "auto" -2, anything else -1. */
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

    /** The schema the next stop() sends. */
    public void setSchema(int schema) {
        this.schema = schema;
    }

    /**
     * The schema set, auto resolved from the versions the service offers: new, else old, else both
     * (also for an empty offer, so nothing recorded is left out).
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

    /** A live view. */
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
        // A second train replaces the first one's progress lines; 0 seconds or less turns them off.
        stopProgress();
        int seconds = plugin.config().progressSeconds();
        if (seconds > 0) progress = plugin.ticks().every(seconds * 20L, () -> report(sender));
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
     * Stop the session and send each online player's windows: old the feature columns, new those
     * with their ticks, both one session of each.
     *
     * @return each session's future of stored windows (null when refused), keyed by name, with
     *         both "Steve (old)" and "Steve (new)"; a player with nothing recorded gets no key.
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
            for (int version : resolved == BOTH ? new int[] {OLD, NEW} : new int[] {resolved}) {
                String uuid = entry.uuid().toString();
                boolean ticks = version == NEW;
                // Each session gets its own capture id, so the service does not take the second as a resend.
                results.put(resolved == BOTH ? entry.name() + " (" + schemaName(version) + ")" : entry.name(),
                        plugin.uploads().submit(new UploadQueue.Batch(entry.label(), entry.name(), uuid,
                                recorded.names(), recorded.rows(), true, "manual", uuid, recorded.context(), version,
                                ticks ? recorded.ticks() : List.of(), ticks ? Detection.TICK_CHANNELS : List.of())));
            }
        }
        return results;
    }

    /** Asks the service to delete that player's stored windows of that label: how many went, or null. */
    public CompletableFuture<Integer> remove(String uuid, String label) {
        return plugin.api().deleteSamples(uuid, label);
    }
}
