// Stand-in host: the start command's entry point. Starts the service stand-in and the host with
// the plug-in jar in this JVM, then runs standard input's lines as console lines on the tick
// thread, 20 ticks a second; the end of input stops the host.
//   Main <plug-in jar> [--folder DIR (./run)] [--service-port N (8765)] [--newest-build V]
package standin.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Map;

import standin.host.console.Console;
import standin.host.console.HostStart;

public final class Main {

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
                default -> plugin = Path.of(args[i]);
            }
        }
        if (plugin == null) {
            System.err.println("usage: Main <plug-in jar> [--folder DIR] [--service-port N] [--newest-build V]");
            System.exit(2);
        }
        HostStart.Started started = HostStart.start(folder, plugin, port, newest, Map.of(), System.out::println);
        HostServer server = started.server();
        Console console = started.console();
        server.print("[host] ready: type console commands (`help` lists them, `stop` ends)");
        // Piped scripts are echoed as they run, so the output reads as a transcript.
        console.echo(System.console() == null);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) console.submit(line);
            } catch (Exception e) {
                server.print("[host] console input failed: " + e);
            }
            console.submit("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (!console.stopRequested()) {
            server.runOnMain(console::pump);
            server.tick();
            next += 50_000_000L;
            // More than a second behind catches up no further, as a real server does.
            next = Math.max(next, System.nanoTime() - 1_000_000_000L);
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        server.shutdown();
        started.service().stop();
        server.print("[host] stopped");
        System.exit(0);
    }
}
