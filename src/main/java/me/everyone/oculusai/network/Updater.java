package me.everyone.oculusai.network;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Msg;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.core.TickLoop;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Checks for newer builds and, optionally, stages them into the server's update
 * folder so they take effect on the next restart.
 *
 * <p>Nothing here runs unless update checks are enabled in the config. Downloading
 * is a second switch on top of that. Any download is verified against the service's
 * SHA-256 before it is moved into the update folder, so a corrupted or tampered jar
 * is discarded rather than installed.
 */
public final class Updater implements Service {

    /**
     * Where an update is allowed to be downloaded from. The SHA-256 arrives over the same
     * channel as the URL, so it cannot vouch for the origin on its own; a build anywhere
     * else is refused.
     */
    private static final Set<String> ALLOWED_HOSTS = Set.of(
        "github.com",
        "objects.githubusercontent.com"
    );

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes. A body past this is refused while still streaming.
     */
    private static final long MAX_BYTES = 10L * 1024 * 1024;

    /** Delay before the first check. */
    private static final long FIRST_CHECK_TICKS = 900; // ~45 seconds

    private final OculusAI plugin;
    /**
     * The version whose jar has been moved into the update folder, or null when none has.
     */
    private final AtomicReference<String> staged = new AtomicReference<>();

    /** A newer build that has been announced but not yet applied. */
    private final AtomicReference<String> pending = new AtomicReference<>();

    /** First line of the service's notes for the newest build. */
    private final AtomicReference<String> notes = new AtomicReference<>("");

    /**
     * It is started from the API callback thread as well as from reload(), so it is volatile for
     * visibility.
     */
    private volatile TickLoop.Handle reminder;

    private HttpClient client;
    private ScheduledFuture<?> task;
    private ExecutorService downloads;

    public Updater(final OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        if (! plugin.config().updateEnabled()) return;

        // NORMAL never follows an https-to-http redirect. The final location is checked again in
        // download().
        this.client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

        // A single daemon is enough, and a daemon means a download still in flight can
        // never stop the server from shutting down.
        this.downloads = Executors.newSingleThreadExecutor(runnable -> {
            final Thread t = new Thread(runnable, "OculusAI-update-download");
            t.setDaemon(true);
            return t;
        });

        // At least one hour, even when the config gives zero or less. Example: 6 hours = 432,000
        // ticks = 21,600,000 ms at 50 ms per tick.
        final long hours = Math.max(1L, plugin.config().updateCheckHours());
        final long every = hours * 20L * 60L * 60L;
        this.task = plugin.worker().repeat(
            this::check,
            FIRST_CHECK_TICKS * 50L,
            every * 50L,
            TimeUnit.MILLISECONDS
        );
    }

    /**
     * A config reload keeps the pending and staged builds, so a waiting build is not
     * forgotten and a finished download is not repeated.
     */
    @Override
    public void reload() {
        // Read these before disable() clears pending.
        final String pendingBuild = this.pending.get();
        final String stagedBuild = this.staged.get();

        this.disable();

        this.pending.set(pendingBuild);
        this.staged.set(stagedBuild);

        this.enable();

        // enable() does not start the reminder, so it is restarted here, picking up any new
        // reminder interval.
        if (pendingBuild != null) this.startReminder();
    }

    @Override
    public void disable() {
        if (this.task != null) {
            this.task.cancel(false);
            this.task = null;
        }
        this.stopReminder();
        this.pending.set(null);
        this.notes.set("");
        if (this.downloads != null) {
            this.downloads.shutdownNow();
            this.downloads = null;
        }
    }

    // ------------------------------------------------------------------ queries

    /** The version that will run after the next restart, or null if nothing is staged. */
    public String stagedVersion() {
        return this.staged.get();
    }

    // ------------------------------------------------------------------ checking

    private void check() {
        final String current = plugin.buildVersion();
        final String flavour = plugin.buildFlavour();
        if (flavour.isBlank()) return;

        // consider() runs on whatever thread completes the request. That is why announce() hops to
        // the main thread.
        plugin.api().latestBuild(flavour).thenAccept(latest -> this.consider(latest, current))
            .exceptionally(this::unread);
    }

    /** A malformed answer (a field that is not text, such as "notes": null) makes consider() throw. */
    private Void unread(final Throwable failure) {
        plugin.getLogger().log(Level.WARNING, "Could not read the update answer", failure);
        return null;
    }

    private void consider(final JsonObject latest, final String current) {
        if (latest == null || ! latest.has("version")) return;

        final String version = latest.get("version").getAsString().trim();
        // Equal, older and unparseable versions all stop here.
        if (version.isEmpty() || version.equals(current) || ! newer(version, current)) return;

        // Already fetched: the reminder alone is enough.
        if (version.equals(this.staged.get())) {
            this.startReminder();
            return;
        }

        this.notes.set(firstLine(latest.has("notes") ? latest.get("notes").getAsString() : ""));

        // An update that was already known about is not announced again.
        // getAndSet returns the previous value, so it answers "have I seen this?".
        final boolean newlySeen = ! version.equals(this.pending.getAndSet(version));

        if (newlySeen) this.announce(version, false);

        // Whether this call made the pending build or found it already, the reminder must be
        // running now.
        this.startReminder();

        // Missing fields read as blank, which stops the download below.
        final String url = latest.has("url") ? latest.get("url").getAsString() : "";
        final String sha = latest.has("sha256") ? latest.get("sha256").getAsString() : "";

        if (! plugin.config().updateDownload() || url.isBlank() || sha.isBlank()) return;

        // The URL and the digest arrive over the same channel: the digest proves integrity,
        // not origin. So only https downloads from the allowed hosts are accepted.
        if (! trusted(url)) {
            plugin.getLogger().warning(
                "Refusing the update at " + url + ": only https downloads from "
                    + String.join(", ", ALLOWED_HOSTS) + " are accepted."
            );
            return;
        }

        // Local copy, because disable() can null the field between this read and the execute()
        // call.
        final ExecutorService pool = this.downloads;
        if (pool == null) return;

        try {
            pool.execute(() -> {
                // staged changes only after a verified move. A failed download leaves it as it
                // was.
                if (this.download(url, sha)) {
                    this.staged.set(version);
                    this.announce(version, true);
                }
            });
        } catch (final RejectedExecutionException ignored) {
            // The executor was shut down by disable().
        }
    }

    // ------------------------------------------------------------------ download

    /** Only https, and only to a host we have agreed to take a file from. */
    static boolean trusted(final String url) {
        if (! url.startsWith("https://")) return false;
        try {
            final URI uri = URI.create(url);
            final String host = uri.getHost();
            return host != null && ALLOWED_HOSTS.contains(host.toLowerCase(Locale.ROOT));
        } catch (final IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * True when {@code candidate} is a strictly newer dotted version than {@code current}.
     * Both are read as dot-separated numbers; anything unparseable is simply not
     * newer, which errs on the side of not downloading something we cannot rank.
     */
    static boolean newer(final String candidate, final String current) {
        final int[] a = parse(candidate);
        final int[] b = parse(current);
        if (a == null || b == null) return false;

        // Missing parts count as 0, so "2.2" equals "2.2.0" and neither is newer. Parts compare as
        // numbers, so "2.10" is newer than "2.9".
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            final int x = i < a.length ? a[i] : 0;
            final int y = i < b.length ? b[i] : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int[] parse(final String version) {
        // Drop any pre-release suffix: "2.2.1-beta.2" -> "2.2.1".
        final String core = version.split("-", 2)[0].trim();
        if (core.isEmpty()) return null;

        // An empty or non-numeric part, as in "1..2" or "2.x", makes the whole version
        // unparseable.
        final String[] parts = core.split("\\.");
        final int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                out[i] = Integer.parseInt(parts[i]);
            } catch (final NumberFormatException e) {
                return null;
            }
        }
        return out;
    }

    /**
     * Fetch the file, prove it, and only then place it where the server picks it up at
     * startup. Anything that fails part-way leaves the update folder exactly as it was.
     */
    private boolean download(final String url, final String expectedSha256) {
        final Path jar = plugin.pluginJar();
        if (jar == null) return false;

        final Path target = plugin.getServer().getUpdateFolderFile().toPath();
        Path scratch = null;

        try {
            Files.createDirectories(target);
            // The scratch file sits in the update folder itself, so the final move is within one
            // directory.
            scratch = Files.createTempFile(target, "oculusai-", ".part");

            final HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMinutes(2))
                .GET()
                .build();

            final HttpResponse<InputStream> response =
                this.client.send(request, HttpResponse.BodyHandlers.ofInputStream());

            // Any status outside 200–299 is refused. A refused body is closed unread, which
            // releases its connection.
            if (response.statusCode() / 100 != 2) {
                plugin.getLogger().warning("Update download answered " + response.statusCode() + "; keeping the current build.");
                response.body().close();
                return false;
            }

            // The location reached after any redirects must be trusted too.
            if (response.uri() == null || ! trusted(response.uri().toString())) {
                plugin.getLogger().warning("Update download redirected to an untrusted location; refusing the file.");
                response.body().close();
                return false;
            }

            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long written = 0;

            try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(scratch)) {
                final byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    written += read;
                    // The size is checked before writing, so no more than MAX_BYTES reach the
                    // scratch file. The finally block deletes it.
                    if (written > MAX_BYTES) {
                        plugin.getLogger().warning("Update download is over 10 MB; refusing it.");
                        return false;
                    }
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }

            // hex() yields lowercase and the comparison ignores case, so an uppercase digest from
            // the service still matches.
            final String actual = hex(digest.digest());
            if (! actual.equalsIgnoreCase(expectedSha256)) {
                plugin.getLogger().warning(
                    "Update digest does not match what the service named (expected "
                        + expectedSha256 + ", got " + actual + "); discarding it."
                );
                return false;
            }

            // The jar keeps the running plugin's file name, which is what the server swaps in from
            // its update folder at startup.
            final Path destination = target.resolve(jar.getFileName().toString());
            Files.move(scratch, destination, StandardCopyOption.REPLACE_EXISTING);
            // Nulling marks success, so the finally block does not try to delete the moved file.
            scratch = null;
            return true;

        } catch (final IOException | InterruptedException | NoSuchAlgorithmException error) {
            plugin.getLogger().warning("Could not stage the update: " + error.getMessage());
            // Restore the interrupt flag, for example after shutdownNow() in disable() interrupts
            // this thread.
            if (error instanceof InterruptedException) Thread.currentThread().interrupt();
            return false;
        } finally {
            if (scratch != null) {
                try { Files.deleteIfExists(scratch); } catch (final IOException ignored) {}
            }
        }
    }

    private static String hex(final byte[] bytes) {
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            // Masking after the shift drops sign extension. Byte -1 (0xFF) >> 4 is -1, and & 0xF
            // gives 15, so "ff".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ announcing

    /**
     * Repeat while the build stays out of date and a reminder interval is configured,
     * so an update that is never applied does not go quiet after the first notice.
     */
    private synchronized void startReminder() {
        // Only one reminder runs at a time, even when two checks answer at once. Later calls keep
        // the existing one.
        if (this.reminder != null) return;

        final long seconds = plugin.config().updateRemindSeconds();
        // Zero or less turns off repeating, and the build is then announced once per check.
        // Example: 300 s = 6,000 ticks.
        if (seconds <= 0) return;

        this.reminder = plugin.ticks().every(seconds * 20L, this::remind);
    }

    private synchronized void stopReminder() {
        if (this.reminder != null) {
            this.reminder.cancel();
            this.reminder = null;
        }
    }

    private void remind() {
        final String version = this.pending.get();
        if (version == null) {
            this.stopReminder();
            return;
        }

        // The running build is already this version or newer: nothing left to remind about.
        if (! newer(version, plugin.buildVersion())) {
            // Staged is cleared too, since that jar is no longer ahead of the running build.
            this.pending.set(null);
            this.staged.set(null);
            this.stopReminder();
            return;
        }

        final TextComponent line = this.line(version, version.equals(this.staged.get()));
        plugin.getServer().getOnlinePlayers().forEach(p -> {
            if (p.hasPermission("oculusai.alerts")) p.spigot().sendMessage(line);
        });
    }

    /** The line as one component with the download link folded in, so there is still one thing to send. */
    private TextComponent line(final String version, final boolean stagedNow) {
        final Map<String, String> tokens = Map.of(
            "version", version,
            "current", plugin.buildVersion()
        );

        final String body = plugin.lang().text(stagedNow ? "update.staged" : "update.available", tokens);

        final TextComponent message =
            new TextComponent(TextComponent.fromLegacyText(Msg.parse(plugin.config().prefix()) + body));

        final String url = plugin.config().site();
        // No link once the jar is staged, or when no site is configured.
        if (! stagedNow && ! url.isBlank()) {
            final TextComponent link =
                new TextComponent(TextComponent.fromLegacyText(plugin.lang().text("update.download")));
            link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
            link.setHoverEvent(new HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                new Text(TextComponent.fromLegacyText(plugin.lang().text("update.hover")))
            ));
            message.addExtra(link);
        }

        return message;
    }

    private void announce(final String version, final boolean staged) {
        plugin.getLogger().info(staged
            ? "OculusAI " + version + " is downloaded and will be applied on the next restart."
            : "OculusAI " + version + " is out; this server runs " + plugin.buildVersion() + ".");

        // announce() is called from the API callback and the download thread, so messages are sent
        // from the main thread.
        plugin.mainThread().run(() -> {
            final TextComponent line = this.line(version, staged);
            plugin.getServer().getOnlinePlayers().forEach(p -> {
                if (p.hasPermission("oculusai.alerts")) p.spigot().sendMessage(line);
            });
        });
    }

    /** The first line of the service's notes, short enough for a chat line. */
    static String firstLine(final String notes) {
        if (notes == null) return "";
        String line = notes.strip();
        final int newline = line.indexOf('\n');
        if (newline >= 0) line = line.substring(0, newline).strip();
        // Example: a 200-character line becomes its first 117 characters plus "...", 120 in all.
        return line.length() > 120 ? line.substring(0, 117) + "..." : line;
    }

    /** The newly-seen build, or null when this server is up to date. Informational. */
    public String pendingVersion() {
        return this.pending.get();
    }

    /** Check now and report this server's update state to one command sender. */
    public void checkNow(final CommandSender sender) {
        final String flavour = plugin.buildFlavour();
        if (flavour.isBlank()) {
            sender.sendMessage(plugin.config().prefix() + plugin.lang().text("update.unknown-build"));
            return;
        }

        sender.sendMessage(plugin.config().prefix() + plugin.lang().text("update.checking"));
        final String current = plugin.buildVersion();
        plugin.api().latestBuild(flavour).thenAccept(latest -> {
            // consider() runs first, so pending reflects this check before the reply is built.
            this.consider(latest, current);
            plugin.mainThread().run(() -> {
                final String found = this.pending.get();
                if (found == null) {
                    // No answer (the service unreachable) is no proof of being up to date.
                    sender.sendMessage(plugin.config().prefix() + (latest == null ? plugin.lang().text("update.failed")
                        : plugin.lang().text("update.current", Map.of("version", current))));
                } else if (sender instanceof Player player) {
                    player.spigot().sendMessage(this.line(found, found.equals(this.staged.get())));
                } else {
                    // The console gets plain legacy text because it cannot show a clickable
                    // component.
                    sender.sendMessage(this.line(found, found.equals(this.staged.get())).toLegacyText());
                }
            });
        }).exceptionally(failure -> {
            this.unread(failure);
            plugin.mainThread().run(() -> sender.sendMessage(plugin.config().prefix() + plugin.lang().text("update.failed")));
            return null;
        });
    }

    /** A friendly read of the update state, for the diagnostic command. */
    public List<String> describe() {
        final String staged = this.staged.get();
        return List.of(
            "version " + plugin.buildVersion() + " (" + plugin.buildFlavour() + ")",
            "checks " + (plugin.config().updateEnabled()
                ? "every " + plugin.config().updateCheckHours() + "h" : "off"),
            "downloads " + (plugin.config().updateDownload() ? "on" : "off"),
            "reminder " + (plugin.config().updateRemindSeconds() > 0
                ? "every " + plugin.config().updateRemindSeconds() + "s while out of date" : "once per check"),
            pending.get() == null ? "up to date" : pending.get() + " available",
            staged == null ? "nothing staged" : staged + " staged for the next restart"
        );
    }
}
