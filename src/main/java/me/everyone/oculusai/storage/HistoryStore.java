package me.everyone.oculusai.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.player.PlayerData;

/**
 * Each player's history in history.json: every accepted prediction (time, probability, buffer) and
 * every note the checks and punishments leave. Kept within history.keep entries a player and
 * history.max-players players (the longest quiet go first), entries older than
 * history.retention-days dropped; written every history.flush-seconds on the worker and at
 * disable, read back at enable.
 */
public final class HistoryStore implements Service {

    /** NaN (a note's missing numbers) is written as NaN, which Gson reads back. */
    static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    /** A prediction has an empty text; a note has NaN probability and buffer. */
    record Entry(long at, String kind, String text, double probability, double buffer) {}

    /** One player's entries, oldest first. */
    private static final class Log {
        private UUID uuid;
        private String name;
        private ArrayDeque<Entry> entries = new ArrayDeque<>();
    }

    private final OculusAI plugin;
    /** Guarded by synchronized (this); runs from the longest quiet player to the latest active one. */
    private final Map<UUID, Log> logs = new LinkedHashMap<>();
    /** Only a changed history is written, so an idle server does not rewrite the file every flush. */
    private boolean dirty;
    private ScheduledFuture<?> task;

    public HistoryStore(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        Log[] read = read(plugin, file(), Log[].class);
        synchronized (this) {
            logs.clear();
            if (read != null) for (Log log : read) logs.put(log.uuid, log);
        }
        // Limits lowered or days passed while stopped apply at once.
        flush();
        long seconds = plugin.config().historyFlushSeconds();
        task = plugin.worker().repeat(this::flush, seconds, seconds, TimeUnit.SECONDS);
    }

    @Override
    public void disable() {
        if (task != null) task.cancel(false);
        task = null;
        // On this thread: the worker is shut down right after the services are disabled.
        flush();
    }

    /** Adds a note such as kind "check-reach", text "[reach] 3.4". */
    public void note(UUID uuid, String name, String kind, String text) {
        add(uuid, name, new Entry(System.currentTimeMillis(), kind, text == null ? "" : text, Double.NaN, Double.NaN));
    }

    /** Adds the player's current probability and buffer. */
    public void record(PlayerData data) {
        add(data.uuid(), data.name(), new Entry(System.currentTimeMillis(), "prediction", "",
                data.probability(), data.buffer()));
    }

    private synchronized void add(UUID uuid, String name, Entry entry) {
        Log log = logs.remove(uuid);
        if (log == null) {
            log = new Log();
            log.uuid = uuid;
        }
        // Re-inserted at the end, as the latest active player.
        logs.put(uuid, log);
        if (name != null) log.name = name;
        log.entries.addLast(entry);
        while (log.entries.size() > plugin.config().historyKeep()) log.entries.pollFirst();
        capPlayers(logs, plugin.config().historyMaxPlayers());
        dirty = true;
    }

    /** Drops the first (longest quiet) players beyond the cap; 0 means no cap. */
    static void capPlayers(Map<UUID, ?> byActivity, int max) {
        Iterator<?> oldestFirst = byActivity.values().iterator();
        while (max > 0 && byActivity.size() > max) {
            oldestFirst.next();
            oldestFirst.remove();
        }
    }

    /** The oldest time history.retention-days keeps, or 0 when it is 0 (keep all). */
    static long cutoff(int retentionDays) {
        return retentionDays <= 0 ? 0 : System.currentTimeMillis() - retentionDays * 86_400_000L;
    }

    /** Trims to the limits, then writes history.json if anything changed since the last write. */
    synchronized void flush() {
        long cutoff = cutoff(plugin.config().historyRetentionDays());
        int size = logs.size();
        for (Iterator<Log> it = logs.values().iterator(); it.hasNext(); ) {
            ArrayDeque<Entry> entries = it.next().entries;
            int before = entries.size();
            while (!entries.isEmpty() && (entries.peekFirst().at() < cutoff
                    || entries.size() > plugin.config().historyKeep())) entries.pollFirst();
            dirty |= entries.size() != before;
            if (entries.isEmpty()) it.remove();
        }
        capPlayers(logs, plugin.config().historyMaxPlayers());
        if (logs.size() != size) dirty = true;
        // A failed write stays dirty, so the next flush tries again.
        if (dirty) dirty = !write(plugin, file(), GSON.toJson(logs.values()));
    }

    private Path file() {
        return plugin.getDataFolder().toPath().resolve("history.json");
    }

    /** The file's content as that type, or null when there is none or it is unreadable (set aside as .broken). */
    static <T> T read(OculusAI plugin, Path file, Class<T> type) {
        if (!Files.isRegularFile(file)) return null;
        try {
            return GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), type);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not read " + file.getFileName() + "; starting empty", e);
            try {
                Files.move(file, file.resolveSibling(file.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception ignored) {
                // Left in place: the next flush overwrites it.
            }
            return null;
        }
    }

    /** Writes through a temporary file, so a crash mid-write leaves the previous file whole. */
    static boolean write(OculusAI plugin, Path file, String json) {
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not save " + file.getFileName(), e);
            return false;
        }
    }
}
