// Stand-in host: the in-process harness for JUnit tests. It starts what the start command starts
// (service stand-in on a free port, the host on a temporary folder, the plug-in from its jar or
// classes folder) and runs the console's lines on its own tick thread, one call at a time, e.g.
//
//   try (TestHost host = TestHost.start(Path.of("target/classes"))) {
//       host.run("join Steve op");
//       host.run("as Steve oai");
//       assertTrue(host.output().stream().anyMatch(l -> l.startsWith("[chat Steve]")));
//   }
package standin.host.console;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bukkit.plugin.Plugin;

import standin.host.HostServer;
import standin.service.ServiceStandin;

/** The host in a test: start, run console lines, tick, read the output, close. */
public final class TestHost implements AutoCloseable {

    private static final long TICK_MS = 50;

    private final Path folder;
    private final boolean ownFolder;
    private final ExecutorService thread;
    private final List<String> lines = new ArrayList<>();
    private int read;
    private HostStart.Started started;

    private TestHost(Path folder, boolean ownFolder) {
        this.folder = folder;
        this.ownFolder = ownFolder;
        this.thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Server thread");
            t.setDaemon(true);
            return t;
        });
    }

    /** Starts on a new temporary folder with the plug-in's own config. */
    public static TestHost start(Path plugin) throws IOException {
        return start(plugin, Map.of());
    }

    /**
     * Starts on a new temporary folder; settings are config.yml values by dotted key, set before
     * the plug-in is enabled, e.g. Map.of("test-server.enabled", true).
     */
    public static TestHost start(Path plugin, Map<String, Object> settings) throws IOException {
        return start(plugin, Files.createTempDirectory("oculusai-host"), true, settings);
    }

    /** Starts on the given folder (kept on close), e.g. to start again on what a run left. */
    public static TestHost start(Path plugin, Path folder, Map<String, Object> settings)
            throws IOException {
        return start(plugin, folder, false, settings);
    }

    private static TestHost start(Path plugin, Path folder, boolean own, Map<String, Object> settings)
            throws IOException {
        TestHost host = new TestHost(folder, own);
        try {
            host.started = host.call(() -> HostStart.start(folder, plugin, 0, null, settings,
                    host::collect));
        } catch (RuntimeException e) {
            host.close();
            throw e;
        }
        return host;
    }

    private void collect(String line) {
        synchronized (lines) {
            lines.add(line);
        }
    }

    /**
     * Runs one console line on the tick thread between ticks, and returns when it is done (no
     * tick passes). `wait n` advances n ticks.
     */
    public void run(String line) {
        String[] a = Console.split(line);
        if (a.length > 0 && a[0].equalsIgnoreCase("wait")) {
            ticks(a.length > 1 ? Console.parseInt(a[1], "ticks") : 1);
            return;
        }
        call(() -> {
            started.console().execute(line);
            return null;
        });
    }

    /** Runs several console lines, one after the other. */
    public void run(String... lines) {
        for (String line : lines) run(line);
    }

    /** Advances n ticks at the real rate of 20 a second, so tick and wall-clock time agree. */
    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            long start = System.nanoTime();
            call(() -> {
                server().tick();
                return null;
            });
            long left = TICK_MS - (System.nanoTime() - start) / 1_000_000L;
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The lines printed since the last call (every tag: chat, packets, log, service, host). */
    public List<String> output() {
        synchronized (lines) {
            List<String> out = new ArrayList<>(lines.subList(read, lines.size()));
            read = lines.size();
            return out;
        }
    }

    /** Every line printed since the start. */
    public List<String> allOutput() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /**
     * Ticks until a line printed since the last output() call matches, at most maxTicks; returns
     * that line, or null. Lines are left for output().
     */
    public String await(Predicate<String> match, int maxTicks) {
        for (int i = 0; i <= maxTicks; i++) {
            synchronized (lines) {
                for (String line : lines.subList(read, lines.size())) {
                    if (match.test(line)) return line;
                }
            }
            if (i < maxTicks) ticks(1);
        }
        return null;
    }

    /** {@link #await(Predicate, int)} for a line containing the text. */
    public String await(String contains, int maxTicks) {
        return await(l -> l.contains(contains), maxTicks);
    }

    /** Runs code on the tick thread (where plug-in state may be read safely) and returns its result. */
    public <T> T call(Callable<T> work) {
        Future<T> f = thread.submit(work);
        try {
            return f.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new IllegalStateException(cause);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public HostServer server() {
        return started.server();
    }

    public ServiceStandin service() {
        return started.service();
    }

    /** The enabled plug-in (cast to its main class in the plug-in's own tests). */
    public Plugin plugin() {
        return started.plugin();
    }

    public Path folder() {
        return folder;
    }

    /** Stops the host (onDisable) and the service, and deletes a temporary folder. */
    @Override
    public void close() {
        if (started != null) {
            try {
                call(() -> {
                    server().shutdown();
                    return null;
                });
            } finally {
                started.service().stop();
            }
        }
        thread.shutdownNow();
        if (ownFolder) {
            try (Stream<Path> walk = Files.walk(folder)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException ignored) {
                // A temporary folder left behind does no harm.
            }
        }
    }
}
