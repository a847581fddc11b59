// Stand-in host: the console of GUIDE.md "The host console". One command a line; lines are queued
// from standard input and run on the tick thread at the start of a tick; `wait <ticks>` holds the
// lines after it back for that many ticks; a line the host does not know runs as a console
// command (so `oai bypass Steve` runs the plug-in's command as the console). Output lines start with
// a tag such as `[chat Steve]`; the console's own lines use `[host]` or the command's name.
package standin.host.console;

import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;

import standin.host.HostPlayer;
import standin.host.HostServer;

/** Reads console lines and runs them on the tick thread. */
public final class Console {

    /** The usage of each console command, printed by `help`. */
    private static final String[] USAGE = {
        "join <name> [op]", "quit <name>", "as <name> <command line>",
        "tp <name> <world> [x y z]", "op <name>", "wait <ticks>", "stop",
        "look <name> <yaw> <pitch>", "move <name> <x> <y> <z> [yaw pitch]", "swing <name>",
        "attack <name> <target name or entity id>", "ground <name> true|false",
        "sprint <name> true|false", "setblock <x> <y> <z> <MATERIAL> [world]",
        "hold <name> <MATERIAL> [slot]", "use <name> <x> <y> <z>", "break <name> <x> <y> <z>",
        "damage <name> <amount>", "click <name> <slot> [left|right|shift_left|shift_right]",
        "close <name>", "show <name>", "pack <name> <status>",
        "complete <name|console> <partial command line>",
        "anything else runs as a console command, e.g. oai help"
    };

    private final HostServer server;
    private final ClientActions client;
    private final WorldActions world;
    private final Combat combat;
    private final Views views;
    private final Deque<String> pending = new ConcurrentLinkedDeque<>();
    private int waitTicks;
    private volatile boolean stopRequested;
    private boolean echo;

    public Console(HostServer server) {
        this.server = server;
        this.combat = new Combat(server);
        this.client = new ClientActions(server, combat);
        this.world = new WorldActions(server, combat);
        this.views = new Views(server);
    }

    /** Queues a line read from standard input (any thread). */
    public void submit(String line) {
        pending.add(line);
    }

    /** Whether queued lines are printed ("[host] > show Steve") as they run. */
    public void echo(boolean echo) {
        this.echo = echo;
    }

    /** True once `stop` ran. */
    public boolean stopRequested() {
        return stopRequested;
    }

    /**
     * Runs the queued lines, on the tick thread before the tick. A `wait n` stops here, and the
     * lines after it run n ticks later: `wait 20` then `show Steve` shows him a second on.
     */
    public void pump() {
        if (waitTicks > 0) {
            waitTicks--;
            if (waitTicks > 0) return;
        }
        String line;
        while (!stopRequested && (line = pending.poll()) != null) {
            if (echo && !line.isBlank()) server.print("[host] > " + line.strip());
            String[] a = split(line);
            if (a.length > 0 && a[0].equalsIgnoreCase("wait")) {
                waitTicks = a.length > 1 ? parseInt(a[1], "ticks") : 1;
                if (waitTicks > 0) return;
                continue;
            }
            execute(line);
        }
    }

    /** Runs one console line now (on the tick thread). `wait` here only sets the hold. */
    public void execute(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] a = split(line);
        try {
            run(raw, line, a);
        } catch (UsageException e) {
            server.print("[host] " + e.getMessage());
        } catch (RuntimeException e) {
            server.print("[host] error running '" + line + "': " + e);
            for (StackTraceElement el : e.getStackTrace()) server.print("[host]     at " + el);
        }
    }

    /** How many ticks a `wait` still holds the queue. */
    int waitTicks() {
        return waitTicks;
    }

    private void run(String raw, String line, String[] a) {
        String cmd = a[0].toLowerCase(Locale.ROOT);
        switch (cmd) {
            case "help" -> {
                if (a.length > 1) {
                    console(line);
                    return;
                }
                server.print("[host] console commands:");
                for (String u : USAGE) server.print("[host]   " + u);
            }
            case "join" -> {
                need(a, 2, "join <name> [op]");
                if (server.findPlayer(a[1]) != null) throw new UsageException(a[1] + " is already online");
                boolean op = a.length > 2 && a[2].equalsIgnoreCase("op");
                // A banned name is refused at login: the host prints the kick and no one joins.
                server.join(a[1], op);
            }
            case "quit" -> {
                need(a, 2, "quit <name>");
                server.quit(player(a[1]));
            }
            case "as" -> {
                need(a, 3, "as <name> <command line>");
                HostPlayer p = player(a[1]);
                String rest = rest(line, 2);
                if (rest.startsWith("/")) rest = rest.substring(1);
                p.performCommand(rest);
            }
            case "tp" -> {
                need(a, 3, "tp <name> <world> [x y z]");
                HostPlayer p = player(a[1]);
                World w = server.getWorld(a[2]);
                if (w == null) throw new UsageException("no world named " + a[2]);
                Location to;
                if (a.length >= 6) {
                    to = new Location(w, parseDouble(a[3], "x"), parseDouble(a[4], "y"),
                            parseDouble(a[5], "z"), p.getLocation().getYaw(),
                            p.getLocation().getPitch());
                } else {
                    to = w.getSpawnLocation();
                }
                p.teleport(to);
                server.print("[host] " + p.getName() + " is at " + Views.where(p.getLocation()));
            }
            case "op" -> {
                need(a, 2, "op <name>");
                HostPlayer online = server.findPlayer(a[1]);
                OfflinePlayer target = online != null ? online : server.getOfflinePlayer(a[1]);
                target.setOp(true);
                server.print("[host] made " + a[1] + " a server operator");
            }
            case "wait" -> waitTicks = a.length > 1 ? parseInt(a[1], "ticks") : 1;
            case "stop" -> stopRequested = true;
            case "look" -> {
                need(a, 4, "look <name> <yaw> <pitch>");
                client.look(player(a[1]), parseFloat(a[2], "yaw"), parseFloat(a[3], "pitch"));
            }
            case "move" -> {
                need(a, 5, "move <name> <x> <y> <z> [yaw pitch]");
                HostPlayer p = player(a[1]);
                double x = parseDouble(a[2], "x"), y = parseDouble(a[3], "y"), z = parseDouble(a[4], "z");
                if (a.length >= 7) {
                    client.move(p, x, y, z, parseFloat(a[5], "yaw"), parseFloat(a[6], "pitch"));
                } else {
                    client.move(p, x, y, z);
                }
            }
            case "swing" -> {
                need(a, 2, "swing <name>");
                client.swing(player(a[1]));
            }
            case "attack" -> {
                need(a, 3, "attack <name> <target name or entity id>");
                client.attack(player(a[1]), a[2]);
            }
            case "ground" -> {
                need(a, 3, "ground <name> true|false");
                client.ground(player(a[1]), parseBool(a[2]));
            }
            case "sprint" -> {
                need(a, 3, "sprint <name> true|false");
                client.sprint(player(a[1]), parseBool(a[2]));
            }
            case "setblock" -> {
                need(a, 5, "setblock <x> <y> <z> <MATERIAL> [world]");
                World w = a.length > 5 ? server.getWorld(a[5]) : defaultWorld();
                if (w == null) throw new UsageException("no world named " + a[5]);
                world.setblock(w, parseInt(a[1], "x"), parseInt(a[2], "y"), parseInt(a[3], "z"),
                        WorldActions.material(a[4]));
            }
            case "hold" -> {
                need(a, 3, "hold <name> <MATERIAL> [slot]");
                HostPlayer p = player(a[1]);
                int slot = a.length > 3 ? parseInt(a[3], "slot") : p.getInventory().getHeldItemSlot();
                world.hold(p, WorldActions.material(a[2]), slot);
            }
            case "use" -> {
                need(a, 5, "use <name> <x> <y> <z>");
                world.use(player(a[1]), parseInt(a[2], "x"), parseInt(a[3], "y"), parseInt(a[4], "z"));
            }
            case "break" -> {
                need(a, 5, "break <name> <x> <y> <z>");
                world.breakBlock(player(a[1]), parseInt(a[2], "x"), parseInt(a[3], "y"),
                        parseInt(a[4], "z"));
            }
            case "damage" -> {
                need(a, 3, "damage <name> <amount>");
                combat.damage(player(a[1]), parseDouble(a[2], "amount"));
            }
            case "click" -> {
                need(a, 3, "click <name> <slot> [left|right|shift_left|shift_right]");
                views.click(player(a[1]), parseInt(a[2], "slot"), a.length > 3 ? a[3] : "left");
            }
            case "close" -> {
                need(a, 2, "close <name>");
                views.close(player(a[1]));
            }
            case "show" -> {
                need(a, 2, "show <name>");
                views.show(player(a[1]));
            }
            case "pack" -> {
                need(a, 3, "pack <name> <status>");
                views.pack(player(a[1]), a[2]);
            }
            case "complete" -> {
                need(a, 3, "complete <name|console> <partial command line>");
                // The partial line keeps its trailing space: "oai " asks for the sub-commands.
                String partial = raw.stripLeading();
                partial = partial.substring(partial.indexOf(' ') + 1).stripLeading();
                partial = partial.substring(partial.indexOf(' ') + 1);
                views.complete(a[1].equalsIgnoreCase("console") ? null : player(a[1]), partial);
            }
            default -> console(line);
        }
    }

    /** Runs the line as a command typed at the server console. */
    private void console(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        server.dispatchCommand(server.getConsoleSender(), command);
    }

    private World defaultWorld() {
        List<World> worlds = server.getWorlds();
        if (worlds.isEmpty()) throw new UsageException("the host has no world");
        return worlds.get(0);
    }

    private HostPlayer player(String name) {
        HostPlayer p = server.findPlayer(name);
        if (p == null) throw new UsageException("no player named " + name + " is online");
        return p;
    }

    static String[] split(String line) {
        String s = line.strip();
        return s.isEmpty() ? new String[0] : s.split("\\s+");
    }

    /** The line from its n-th word on, as typed. */
    private static String rest(String line, int words) {
        String s = line.strip();
        for (int i = 0; i < words; i++) {
            int sp = s.indexOf(' ');
            if (sp < 0) return "";
            s = s.substring(sp + 1).stripLeading();
        }
        return s;
    }

    private static void need(String[] a, int n, String usage) {
        if (a.length < n) throw new UsageException("usage: " + usage);
    }

    static int parseInt(String s, String what) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // A block coordinate may be typed as 10.5; the block is the one it falls in.
            try {
                return (int) Math.floor(Double.parseDouble(s));
            } catch (NumberFormatException e2) {
                throw new UsageException(what + " must be a number: " + s);
            }
        }
    }

    static double parseDouble(String s, String what) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new UsageException(what + " must be a number: " + s);
        }
    }

    static float parseFloat(String s, String what) {
        return (float) parseDouble(s, what);
    }

    static boolean parseBool(String s) {
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on") || s.equals("1")) return true;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("off") || s.equals("0")) return false;
        throw new UsageException("expected true or false: " + s);
    }

    /** A wrong console line: its message is printed, nothing else happens. */
    static final class UsageException extends RuntimeException {
        UsageException(String message) {
            super(message);
        }
    }
}
