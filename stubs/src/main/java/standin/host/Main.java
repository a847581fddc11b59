// Stand-in host: the start command's entry point (owned by the console helper). It starts the
// OculusAI service stand-in and the host with the plug-in jar in this JVM, then reads console
// lines from standard input and runs them on the tick thread, which ticks 20 times a second.
//
//   java -cp <stubs jar>:<stubs/target/lib/*> standin.host.Main <plug-in jar> [options]
//     --folder DIR        the host folder (default ./run); the jar is copied to DIR/plugins/
//     --service-port N    the service stand-in's port on 127.0.0.1 (default 8765, 0 = any free)
//     --newest-build V    the newest build the service advertises (default: one patch above)
//
// At the end of standard input the host stops as if `stop` had been typed, so a script piped in
// runs and then shuts the host down.
package standin.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import standin.host.console.Console;
import standin.host.console.HostStart;

/** Starts the service stand-in, the host and its console. */
public final class Main {

    /** 50 ms a tick: 20 ticks a second. */
    private static final long TICK_NANOS = 50_000_000L;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path folder = Path.of("run");
        Path plugin = null;
        int port = 8765;
        String newest = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--folder" -> folder = Path.of(args[++i]);
                case "--service-port" -> port = Integer.parseInt(args[++i]);
                case "--newest-build" -> newest = args[++i];
                case "-h", "--help" -> {
                    usage();
                    return;
                }
                default -> plugin = Path.of(args[i]);
            }
        }
        if (plugin == null || !Files.exists(plugin)) {
            System.err.println("No plug-in jar " + (plugin == null ? "given" : "at " + plugin));
            usage();
            System.exit(2);
        }

        HostStart.Started started = HostStart.start(folder, plugin, port, newest, Map.of(),
                line -> {
                    synchronized (System.out) {
                        System.out.println(line);
                    }
                });
        HostServer server = started.server();
        Console console = started.console();
        server.print("[host] ready: type console commands, `help` lists them, `stop` ends");

        // Lines piped in from a script are echoed as they run, so the output reads as a transcript.
        console.echo(System.console() == null);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) console.submit(line);
            } catch (Exception e) {
                server.print("[host] console input failed: " + e);
            }
            console.submit("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        // The tick loop: queued console lines run at the start of each tick, on the tick thread.
        long next = System.nanoTime();
        while (!console.stopRequested()) {
            server.runOnMain(console::pump);
            server.tick();
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            } else if (sleep < -20 * TICK_NANOS) {
                // More than a second behind: catch up no further, as a real server does.
                next = System.nanoTime();
            }
        }

        server.print("[host] stopping");
        server.shutdown();
        started.service().stop();
        server.print("[host] stopped");
        System.out.flush();
        System.exit(0);
    }

    private static void usage() {
        System.err.println("usage: standin.host.Main <plug-in jar> [--folder DIR] [--service-port N]"
                + " [--newest-build V]");
    }
}
