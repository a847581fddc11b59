// Stand-in host: the console. Lines queue from standard input and
// run on the tick thread before a tick; `wait n` holds the lines after it for n ticks; a line the
// host does not know runs as a console command (so `oai bypass Steve` reaches the plug-in).
package standin.host.console;

import java.util.Deque;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Location;
import org.bukkit.World;

import standin.host.HostPlayer;
import standin.host.HostServer;
import standin.service.ServiceStandin;

public final class Console {

    private static final String USAGE = "join <name> [op] | quit <name> | as <name> <command line>"
            + " | tp <name> <world> [x y z] | op <name> | wait <ticks> | stop | look <name> <yaw> <pitch>"
            + " | move <name> <x> <y> <z> [yaw pitch] | swing <name> | attack <name> <target|entity id>"
            + " | ground|sprint <name> true|false | setblock <x> <y> <z> <MATERIAL> [world]"
            + " | hold <name> <MATERIAL> [slot] | use|break <name> <x> <y> <z> | damage <name> <amount>"
            + " | click <name> <slot> [left|right|shift_left|shift_right] | close|show <name>"
            + " | pack <name> <status> | complete <name|console> <partial line> | else a console command";

    private final HostServer server;
    private ServiceStandin service;
    private final ClientActions client;
    private final WorldActions world;
    private final Combat combat;
    private final Views views;
    private final Deque<String> pending = new ConcurrentLinkedDeque<>();
    private int waitTicks;
    private volatile boolean stopRequested;
    private boolean echo;

    Console(HostServer server, ServiceStandin service) {
        this.server = server;
        this.service = service;
        this.combat = new Combat(server);
        this.client = new ClientActions(server, combat);
        this.world = new WorldActions(server, combat);
        this.views = new Views(server);
    }

    /** Queues a line (any thread). */
    public void submit(String line) {
        pending.add(line);
    }

    /** Prints each queued line as "[host] > line" when it runs (for piped scripts). */
    public void echo(boolean echo) {
        this.echo = echo;
    }

    public boolean stopRequested() {
        return stopRequested;
    }

    /** On the tick thread before each tick: runs queued lines up to a `wait`. */
    public void pump() {
        if (waitTicks > 0 && --waitTicks > 0) return;
        String line;
        while (!stopRequested && (line = pending.poll()) != null) {
            if (echo && !line.isBlank()) server.print("[host] > " + line.strip());
            execute(line);
            if (waitTicks > 0) return;
        }
    }

    /** Runs one line now, on the tick thread. */
    public void execute(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        try {
            run(raw, line, split(line));
        } catch (UsageException e) {
            server.print("[host] " + e.getMessage());
        } catch (RuntimeException e) {
            server.print("[host] error running '" + line + "': " + e);
            for (StackTraceElement el : e.getStackTrace()) server.print("[host]     at " + el);
        }
    }

    private void run(String raw, String line, String[] a) {
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "help" -> {
                // A bare help prints this console's usage line instead of a server's own command
                // listing; with arguments the line is dispatched as a console command.
                if (a.length > 1) console(line);
                else server.print("[host] " + USAGE);
            }
            case "join" -> {
                need(a, 2);
                if (server.findPlayer(a[1]) != null) throw new UsageException(a[1] + " is already online");
                server.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
            }
            case "quit" -> server.quit(player(a));
            case "as" -> {
                need(a, 3);
                String rest = rest(line);
                player(a).performCommand(rest.startsWith("/") ? rest.substring(1) : rest);
            }
            case "tp" -> {
                need(a, 3);
                HostPlayer p = player(a);
                World w = world(a[2]);
                Location at = p.getLocation();
                p.teleport(a.length >= 6 ? new Location(w, num(a[3]), num(a[4]), num(a[5]), at.getYaw(),
                        at.getPitch()) : w.getSpawnLocation());
                server.print("[host] " + p.getName() + " is at " + Views.where(p.getLocation()));
            }
            case "op" -> {
                need(a, 2);
                HostPlayer online = server.findPlayer(a[1]);
                (online != null ? online : server.getOfflinePlayer(a[1])).setOp(true);
                server.print("[host] made " + a[1] + " a server operator");
            }
            case "service" -> {
                need(a, 2);
                try {
                    if (a[1].equalsIgnoreCase("stop")) service.stop();
                    else service = service.again();
                } catch (java.io.IOException e) {
                    throw new UsageException("service stand-in: " + e.getMessage());
                }
                server.print("[host] service stand-in " + (a[1].equalsIgnoreCase("stop") ? "stopped" : "at " + service.url()));
            }
            case "wait" -> waitTicks = a.length > 1 ? (int) num(a[1]) : 1;
            // Unlike a server's stop command, this only sets the flag that stopRequested() reports
            // and halts pump(); no shutdown runs here.
            case "stop" -> stopRequested = true;
            case "look" -> {
                need(a, 4);
                client.look(player(a), (float) num(a[2]), (float) num(a[3]));
            }
            case "move" -> {
                need(a, 5);
                HostPlayer p = player(a);
                Location at = p.getLocation();
                boolean turn = a.length >= 7;
                client.move(p, num(a[2]), num(a[3]), num(a[4]), turn ? (float) num(a[5]) : at.getYaw(),
                        turn ? (float) num(a[6]) : at.getPitch(), turn);
            }
            case "swing" -> client.swing(player(a));
            case "attack" -> {
                need(a, 3);
                client.attack(player(a), a[2]);
            }
            case "ground" -> {
                need(a, 3);
                client.ground(player(a), bool(a[2]));
            }
            case "sprint" -> {
                need(a, 3);
                client.sprint(player(a), bool(a[2]));
            }
            case "setblock" -> {
                need(a, 5);
                World w = a.length > 5 ? world(a[5]) : server.getWorlds().get(0);
                world.setblock(w, block(a[1]), block(a[2]), block(a[3]), WorldActions.material(a[4]));
            }
            case "hold" -> {
                need(a, 3);
                HostPlayer p = player(a);
                world.hold(p, WorldActions.material(a[2]),
                        a.length > 3 ? block(a[3]) : p.getInventory().getHeldItemSlot());
            }
            case "use" -> {
                need(a, 5);
                world.use(player(a), block(a[2]), block(a[3]), block(a[4]));
            }
            case "break" -> {
                need(a, 5);
                world.breakBlock(player(a), block(a[2]), block(a[3]), block(a[4]));
            }
            case "damage" -> {
                need(a, 3);
                combat.damage(player(a), num(a[2]));
            }
            case "click" -> {
                need(a, 3);
                views.click(player(a), block(a[2]), a.length > 3 ? a[3] : "left");
            }
            case "close" -> views.close(player(a));
            case "show" -> views.show(player(a));
            case "pack" -> {
                need(a, 3);
                views.pack(player(a), a[2]);
            }
            case "complete" -> {
                need(a, 3);
                // The raw line keeps its trailing space: "oai " asks for the sub-commands.
                views.complete(a[1].equalsIgnoreCase("console") ? null : player(a), rest(raw));
            }
            default -> console(line);
        }
    }

    private void console(String line) {
        server.dispatchCommand(server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
    }

    private World world(String name) {
        World w = server.getWorld(name);
        if (w == null) throw new UsageException("no world named " + name);
        return w;
    }

    private HostPlayer player(String[] a) {
        need(a, 2);
        HostPlayer p = server.findPlayer(a[1]);
        if (p == null) throw new UsageException("no player named " + a[1] + " is online");
        return p;
    }

    /** The line after its first two words, trailing spaces kept. */
    private static String rest(String line) {
        String s = line.stripLeading();
        for (int i = 0; i < 2; i++) s = s.substring(s.indexOf(' ') + 1).stripLeading();
        return s;
    }

    static String[] split(String line) {
        return line.strip().split("\\s+");
    }

    private static void need(String[] a, int n) {
        if (a.length < n) throw new UsageException("too few arguments; usage: " + USAGE);
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new UsageException("not a number: " + s);
        }
    }

    /** A block coordinate or slot; 10.5 means the block 10. */
    static int block(String s) {
        return (int) Math.floor(num(s));
    }

    private static boolean bool(String s) {
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return Boolean.parseBoolean(s);
        throw new UsageException("expected true or false: " + s);
    }

    /** A wrong console line: its message is printed and nothing else happens. */
    static final class UsageException extends RuntimeException {
        UsageException(String message) {
            super(message);
        }
    }
}
