// Stand-in host: the JUnit harness. It starts what the start command starts (service stand-in on a
// free port, the host on a temporary folder, the plug-in from its jar or classes folder) and runs
// console lines and ticks on its own tick thread, e.g.
//   try (TestHost host = TestHost.start(Path.of("target/classes"))) { host.run("join Steve op"); }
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
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bukkit.plugin.Plugin;

import standin.host.HostServer;
import standin.service.ServiceStandin;

public final class TestHost implements AutoCloseable {

    private final Path folder;
    private final boolean temporary;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        return t;
    });
    private final List<String> lines = new ArrayList<>();
    private int read;
    private HostStart.Started started;

    private TestHost(Path folder, boolean temporary) {
        this.folder = folder;
        this.temporary = temporary;
    }

    public static TestHost start(Path plugin) throws IOException {
        return start(plugin, Map.of());
    }

    /** Settings are config.yml values by dotted key, e.g. Map.of("test-server.enabled", true). */
    public static TestHost start(Path plugin, Map<String, ?> settings) throws IOException {
        return start(new TestHost(Files.createTempDirectory("oculusai-host"), true), plugin, settings);
    }

    /** On a folder that close() keeps, e.g. to start again on what an earlier run left. */
    public static TestHost start(Path plugin, Path folder, Map<String, ?> settings) {
        return start(new TestHost(folder, false), plugin, settings);
    }

    private static TestHost start(TestHost host, Path plugin, Map<String, ?> given) {
        // A cold JVM on a busy machine can take longer than the plug-in's 1.5 s default for the
        // first status call, which would leave the service unreachable for a whole test.
        Map<String, Object> settings = new java.util.HashMap<>(Map.of("api.timeout-ms", 10000));
        settings.putAll(given);
        try {
            host.started = host.call(() -> HostStart.start(host.folder, plugin, 0, null, settings, host::collect));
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

    /** Runs console lines at once on the tick thread (no tick passes); `wait n` ticks n times. */
    public void run(String... lines) {
        for (String line : lines) {
            String[] a = Console.split(line);
            if (a[0].equalsIgnoreCase("wait")) ticks(a.length > 1 ? Console.block(a[1]) : 1);
            else call(() -> {
                started.console().execute(line);
                return null;
            });
        }
    }

    /** n ticks at the real 20 a second, so tick and wall-clock time agree. */
    public void ticks(int n) {
        for (int i = 0; i < n; i++) {
            long end = System.currentTimeMillis() + 50;
            call(() -> {
                server().tick();
                return null;
            });
            try {
                Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The lines printed since the last call. */
    public List<String> output() {
        synchronized (lines) {
            List<String> out = new ArrayList<>(lines.subList(read, lines.size()));
            read = lines.size();
            return out;
        }
    }

    /** Ticks (at most maxTicks) until a line printed since the last output() matches; null if none. */
    public String await(Predicate<String> match, int maxTicks) {
        for (int i = 0; ; i++) {
            synchronized (lines) {
                for (String line : lines.subList(read, lines.size())) {
                    if (match.test(line)) return line;
                }
            }
            if (i == maxTicks) return null;
            ticks(1);
        }
    }

    public String await(String contains, int maxTicks) {
        return await(l -> l.contains(contains), maxTicks);
    }

    /** Every line printed since the start. */
    public List<String> allOutput() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** Runs code on the tick thread, where plug-in state may be read safely. */
    public <T> T call(Callable<T> work) {
        try {
            return thread.submit(work).get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public HostServer server() {
        return started.server();
    }

    public ServiceStandin service() {
        return started.service();
    }

    public Plugin plugin() {
        return started.plugin();
    }

    public Path folder() {
        return folder;
    }

    /** onDisable, the service stopped, a temporary folder deleted. */
    @Override
    public void close() {
        if (started != null) {
            call(() -> {
                server().shutdown();
                return null;
            });
            started.service().stop();
        }
        thread.shutdownNow();
        if (!temporary) return;
        try (Stream<Path> walk = Files.walk(folder)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // A temporary folder left behind does no harm.
        }
    }
}
