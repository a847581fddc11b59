/*
 * Keeps capture batches on disk until the remote service accepts them. submit writes each batch as
 * JSON under unsent/ on the worker executor and sends it through the plugin API. An accepted batch
 * has its file deleted. A rejected batch has its file moved to rejected/. Any other failure holds
 * the batch and its file in an in-memory deque. enable reloads the leftover files into that deque,
 * then schedules flush every five seconds; flush resends only the head of the deque, and an atomic
 * flag keeps one resend in flight.
 */
package me.everyone.oculusai.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;

/**
 * Durable buffer for capture batches that the service has not accepted yet.
 *
 * <p>Every batch is saved to {@code unsent/} before it is sent, and the file is deleted once the
 * service accepts it. Rejected batches move to {@code unsent/rejected/}; retryable failures are
 * held in memory and retried every five seconds.</p>
 */
public final class UploadQueue implements Service {

    /**
     * Delay and period, in seconds, of the repeating flush task that enable schedules; offer also
     * quotes it in its log line.
     */
    public static final int RETRY_SECONDS = 5;
    /**
     * Upper bound on the retry deque that offer keeps; a batch arriving with 64 already held first
     * pushes out the oldest one and archives its file.
     */
    private static final int MAX_BATCHES = 64;

    /**
     * One capture as sent to the service and stored on disk. captureId is written into the file
     * and read back on restore, so a batch keeps the same id across every retry and restart.
     */
    public record Batch(String label, String player, String uuid, List<String> featureNames,
                        List<double[]> rows, boolean enabled, String source, String person,
                        List<double[]> context, int featureVersion,
                        List<double[]> ticks, List<String> tickChannels, UUID captureId) {

        /**
         * Form without tick data: ticks and tickChannels become empty lists and a new random
         * captureId is drawn.
         */
        public Batch(String label, String player, String uuid, List<String> featureNames,
                     List<double[]> rows, boolean enabled, String source, String person,
                     List<double[]> context, int featureVersion) {
            this(label, player, uuid, featureNames, rows, enabled, source, person, context,
                    featureVersion, List.of(), List.of(), UUID.randomUUID());
        }

        /**
         * Same as the full form but draws a new random captureId, so each call names a new
         * capture.
         */
        public Batch(String label, String player, String uuid, List<String> featureNames,
                     List<double[]> rows, boolean enabled, String source, String person,
                     List<double[]> context, int featureVersion,
                     List<double[]> ticks, List<String> tickChannels) {
            this(label, player, uuid, featureNames, rows, enabled, source, person, context,
                    featureVersion, ticks, tickChannels, UUID.randomUUID());
        }
    }

    private final OculusAI plugin;

    /**
     * Pairs a held batch with the file behind it, so that file can be deleted or archived once the
     * resend settles.
     */
    private record Held(Batch batch, Path file) {}

    /**
     * Held batches, oldest first. Each read and change synchronizes on this deque, since the
     * completion callbacks of submit and flush reach it as well as the accessors.
     */
    private final Deque<Held> pending = new ArrayDeque<>();
    /**
     * Set while a flush resend is in flight; flush claims it with compareAndSet, and both the
     * empty-queue return and the callback's finally clear it.
     */
    private final AtomicBoolean sending = new AtomicBoolean();
    /**
     * Handle of the repeating flush; null before enable and after disable.
     */
    private ScheduledFuture<?> task;

    public UploadQueue(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        // Restore runs before scheduling, so files from an earlier run are already in the deque
        // when the first flush fires.
        restore();
        // 5 seconds becomes 5000 ms, used as both the first delay and the period.
        long interval = RETRY_SECONDS * 1000L;
        task = plugin.worker().repeat(this::flush, interval, interval, TimeUnit.MILLISECONDS);
    }

    @Override
    public void disable() {
        if (task != null) {
            // Passing false lets a flush that is already running finish instead of interrupting
            // it.
            task.cancel(false);
            task = null;
        }
        // Nothing is deleted here: held batches still have their files in unsent/, and restore
        // loads them on the next enable.
        int left = size();
        if (left > 0) {
            plugin.getLogger().warning("Shutting down with " + left
                    + " capture(s) still unsent; they are kept on disk and will be sent after the restart");
        }
    }

    private Path folder() {
        // The folder is re-created on each call if needed; a failure is only logged and the path
        // is returned anyway.
        Path dir = plugin.getDataFolder().toPath().resolve("unsent");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not create the folder for unsent captures", e);
        }
        return dir;
    }

    /**
     * Saves the capture to disk and sends it immediately. The file is deleted when the service
     * accepts it, archived when the service rejects it, and otherwise queued for retry.
     *
     * @return a future with the stored windows when the service accepted the capture, or
     *         {@code null} when it was not accepted
     */
    public CompletableFuture<Integer> submit(Batch batch) {
        // A batch with no rows is neither written nor sent; the future completes with 0 stored
        // windows.
        if (batch.rows().isEmpty()) return CompletableFuture.completedFuture(0);
        // The blocking write runs on the worker executor. The send starts only once the file path
        // is known, so the batch is on disk before the service sees it.
        return CompletableFuture.supplyAsync(() -> write(batch), plugin.worker().executor())
                .thenCompose(file -> plugin.api().addSamples(batch).thenApply(result -> {
                    // A non-null response means accepted. The file is removed, and the stored
                    // count comes from the response, or from the row count when the response has
                    // no stored field.
                    if (result.response() != null) {
                        delete(file);
                        return result.response().has("stored")
                                ? result.response().get("stored").getAsInt() : batch.rows().size();
                    }
                    // The batch is held for retry when the failure is not a rejection, or when it
                    // is one but the file could not be moved; either way the caller gets null.
                    if (!result.rejected() || !archive(file, "HTTP " + result.status() + ": " + result.detail())) {
                        offer(batch, file);
                    }
                    return null;
                }));
    }

    private void offer(Batch batch, Path file) {
        // Empty batches are never held, as in submit's early return.
        if (batch.rows().isEmpty()) return;
        int waiting;
        boolean evicted = false;
        // The size check, eviction and add share one lock, so two failing submits cannot both see
        // room and push the deque past the limit.
        synchronized (pending) {
            if (pending.size() >= MAX_BATCHES) {
                Held oldest = pending.pollFirst();
                evicted = true;
                // Example: with 64 held, a 65th failure polls the oldest, archives its file with
                // the capacity reason, then adds the new one, leaving 64.
                if (oldest != null) archive(oldest.file(), "retry queue capacity reached");
            }
            pending.addLast(new Held(batch, file));
            waiting = pending.size();
        }
        if (evicted) {
            plugin.getLogger().severe("Unsent captures hit the limit of " + MAX_BATCHES
                    + "; the oldest was moved out of the retry queue. The service has been unreachable for a long time - "
                    + "check that api.url is reachable");
        }
        plugin.getLogger().warning("Capture for " + batch.player() + " (" + batch.rows().size()
                + " windows) was not accepted; retrying every " + RETRY_SECONDS + "s, "
                + waiting + " waiting");
    }

    private boolean archive(Path file, String reason) {
        // A null path returns false, which callers treat like a failed move, so the batch stays
        // held.
        if (file == null) return false;
        try {
            // rejected/ lies inside unsent/, but restore lists only the top folder, so archived
            // files are not reloaded.
            Path rejected = Files.createDirectories(folder().resolve("rejected"));
            Path target = rejected.resolve(file.getFileName());
            // The file keeps its name. With no replace option the move fails if rejected/ already
            // has a file of that name, and the method returns false.
            Files.move(file, target);
            try {
                // The reason goes to a sibling file, so x.json gets x.json.reason.txt. Failing to
                // write it does not undo the move, and the method still returns true.
                Files.writeString(target.resolveSibling(target.getFileName() + ".reason.txt"), reason);
            } catch (IOException e) {
                plugin.getLogger().log(Level.WARNING, "Could not save capture rejection reason", e);
            }
            plugin.getLogger().warning("Capture " + target.getFileName() + " moved to rejected: " + reason);
            return true;
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not archive rejected capture", e);
            return false;
        }
    }

    /** Number of batches waiting to be sent (kept on disk). */
    public int size() {
        synchronized (pending) {
            return pending.size();
        }
    }

    /** Total windows across the held batches. */
    public int windows() {
        synchronized (pending) {
            // Sums the rows of each held batch; e.g. held batches of 30 and 12 rows give 42.
            return pending.stream().mapToInt(held -> held.batch().rows().size()).sum();
        }
    }

    /** Resends the oldest held batch. Runs on the repeating task every {@link #RETRY_SECONDS}. */
    public void flush() {
        // The whole tick is skipped while an earlier resend is still running.
        if (!sending.compareAndSet(false, true)) return;
        Held held;
        synchronized (pending) {
            // peek, not poll: the batch stays at the head until its outcome is known, so a failed
            // resend leaves it for the next tick.
            held = pending.peekFirst();
        }
        if (held == null) {
            sending.set(false);
            return;
        }
        Batch batch = held.batch();
        plugin.api().addSamples(batch).whenComplete((result, err) -> {
            try {
                // A null result means the send completed with err; the batch is kept, and finally
                // still clears the flag.
                if (result == null) return;
                // Kept when nothing was accepted and the failure is not a rejection, or the
                // rejected file could not be archived; the next tick retries the same head.
                if (result.response() == null && (!result.rejected()
                        || !archive(held.file(), "HTTP " + result.status() + ": " + result.detail()))) {
                    return;
                }
                int left;
                synchronized (pending) {
                    // remove(held) rather than pollFirst, because offer may evict or add entries
                    // while the send is in flight.
                    pending.remove(held);
                    left = pending.size();
                }
                // A batch archived above already has its file in rejected/; only batches not
                // marked rejected reach the delete and the success log.
                if (result.rejected()) return;
                delete(held.file());
                plugin.getLogger().info("Held capture for " + batch.player() + " (" + batch.rows().size()
                        + " windows) went through" + (left == 0 ? "" : "; " + left + " still waiting"));
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Error finishing a held capture", e);
            } finally {
                sending.set(false);
            }
        });
    }

    /** Writes the batch to disk through a temporary file and returns its location. Blocking IO; call off the game thread. */
    private Path write(Batch batch) {
        Path dir = folder();
        // Colons are replaced because Windows does not allow them in file names. The timestamp
        // prefix lets restore's path sort follow write time roughly.
        String stamp = LocalDateTime.now().toString().replace(':', '-');
        // The name joins timestamp, sanitized player and capture id, so two captures by one player
        // at the same instant still get distinct files.
        Path file = dir.resolve(stamp + "-" + safe(batch.player()) + "-" + batch.captureId() + ".json");
        // Data goes to a .tmp name first; restore's *.json glob does not match it, so a
        // half-written file is never loaded as a capture.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        JsonObject json = new JsonObject();
        json.addProperty("capture_id", batch.captureId().toString());
        json.addProperty("label", batch.label());
        json.addProperty("player", batch.player());
        json.addProperty("uuid", batch.uuid());
        json.addProperty("enabled", batch.enabled());
        json.addProperty("source", batch.source());
        json.addProperty("person", batch.person());
        json.addProperty("feature_version", batch.featureVersion());
        JsonArray names = new JsonArray();
        batch.featureNames().forEach(names::add);
        json.add("feature_names", names);
        json.add("samples", numbers(batch.rows()));
        // Context and ticks are stored only with exactly one row per sample row. Otherwise the key
        // is left out, and read returns an empty list for it.
        if (batch.context() != null && batch.context().size() == batch.rows().size()) {
            json.add("context", numbers(batch.context()));
        }
        if (batch.ticks() != null && batch.ticks().size() == batch.rows().size()) {
            json.add("ticks", numbers(batch.ticks()));
            JsonArray tickNames = new JsonArray();
            batch.tickChannels().forEach(tickNames::add);
            json.add("tick_channels", tickNames);
        }
        try {
            Files.writeString(tmp, json.toString(), StandardCharsets.UTF_8);
            // The rename happens only after the full write succeeded; on failure the temporary
            // file is removed and the error logged.
            Files.move(tmp, file);
        } catch (IOException e) {
            delete(tmp);
            plugin.getLogger().log(Level.SEVERE, "Could not save an unsent capture to disk", e);
        }
        return file;
    }

    /** Reads the folder at startup so a batch survives a server restart. */
    private void restore() {
        Path dir = folder();
        List<Path> files = new ArrayList<>();
        // Lists only top-level files ending in .json, which leaves out .tmp leftovers and the
        // rejected/ folder.
        try (DirectoryStream<Path> listing = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : listing) files.add(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Could not read the folder of unsent captures", e);
            return;
        }
        // Sorting by path puts older timestamps first, so the oldest captures head the deque and
        // are resent first.
        files.sort(Path::compareTo);
        int restored = 0;
        for (Path file : files) {
            Batch batch = read(file);
            // Unreadable files are skipped but left in place, so they are tried again on every
            // restart.
            if (batch == null) continue;
            synchronized (pending) {
                pending.addLast(new Held(batch, file));
                restored++;
            }
        }
        if (restored > 0) {
            plugin.getLogger().info("Restored " + restored + " unsent capture(s) from disk; they will be sent again");
        }
    }

    private Batch read(Path file) {
        try {
            JsonObject json = new JsonParser().parse(
                    Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            List<String> names = new ArrayList<>();
            for (JsonElement name : json.getAsJsonArray("feature_names")) names.add(name.getAsString());
            List<double[]> rows = doubles(json.getAsJsonArray("samples"));
            List<double[]> context = json.has("context")
                    ? doubles(json.getAsJsonArray("context")) : List.of();
            List<double[]> ticks = json.has("ticks")
                    ? doubles(json.getAsJsonArray("ticks")) : List.of();
            List<String> tickChannels = new ArrayList<>();
            if (json.has("tick_channels")) {
                for (JsonElement channel : json.getAsJsonArray("tick_channels")) tickChannels.add(channel.getAsString());
            }
            // Fields missing from older files get defaults: empty uuid and person, enabled true,
            // source manual, feature version 5. Without capture_id, the id is a name-based UUID of
            // the file name, so it is the same on every restore of that file.
            return new Batch(json.get("label").getAsString(), json.get("player").getAsString(),
                    json.has("uuid") ? json.get("uuid").getAsString() : "", names, rows,
                    !json.has("enabled") || json.get("enabled").getAsBoolean(),
                    json.has("source") ? json.get("source").getAsString() : "manual",
                    json.has("person") ? json.get("person").getAsString() : "",
                    context, json.has("feature_version") ? json.get("feature_version").getAsInt() : 5,
                    ticks, tickChannels,
                    json.has("capture_id")
                            ? UUID.fromString(json.get("capture_id").getAsString())
                            : UUID.nameUUIDFromBytes(file.getFileName().toString()
                                    .getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any parse or field error, including a missing label or player, lands here and the
            // file is skipped.
            plugin.getLogger().log(Level.WARNING, "Could not read an unsent capture: " + file.getFileName(), e);
            return null;
        }
    }

    private static List<double[]> doubles(JsonArray array) {
        List<double[]> out = new ArrayList<>(array.size());
        for (JsonElement rowEl : array) {
            JsonArray row = rowEl.getAsJsonArray();
            double[] parsed = new double[row.size()];
            for (int i = 0; i < parsed.length; i++) {
                // JSON null reads back as NaN, the inverse of numbers, which writes NaN as null
                // because JSON has no NaN literal.
                parsed[i] = row.get(i).isJsonNull() ? Double.NaN : row.get(i).getAsDouble();
            }
            out.add(parsed);
        }
        return out;
    }

    private static JsonArray numbers(List<double[]> rows) {
        JsonArray out = new JsonArray();
        for (double[] row : rows) {
            JsonArray jsonRow = new JsonArray();
            for (double value : row) {
                if (Double.isNaN(value)) {
                    // The cast selects the Number overload, which stores a JSON null.
                    jsonRow.add((Number) null);
                } else {
                    jsonRow.add(value);
                }
            }
            out.add(jsonRow);
        }
        return out;
    }

    private static String safe(String value) {
        // Characters other than letters, digits, underscore and hyphen become underscores; e.g.
        // "a.b c" gives "a_b_c", and null gives "unknown".
        return (value == null ? "unknown" : value).replaceAll("[^A-Za-z0-9_-]", "_");
    }

    private void delete(Path file) {
        if (file == null) return;
        try {
            // deleteIfExists makes an already missing file a no-op rather than an error.
            Files.deleteIfExists(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING,
                    "Could not delete a sent capture: " + file.getFileName(), e);
        }
    }
}
