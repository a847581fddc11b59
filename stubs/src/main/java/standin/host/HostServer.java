// Stand-in host: the server (org.bukkit.Server). It holds the worlds, the online and known players
// (remembered across starts in host-players.yml, UUIDs as offline-mode servers make them), the
// plug-ins, the scheduler, commands from plugin.yml plus the vanilla ones a plug-in may dispatch
// (ban and pardon), and the one output sink every printed line goes through.
// The thread running tick() is the primary thread.
package standin.host;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Holds worlds, online and remembered players, commands and plug-ins in synchronized maps, and
 * sends every log record and printed line through one replaceable sink. Players join and quit,
 * clicks are made and ticks are run by calling join, quit, click and tick directly, rather than
 * through a network connection as on a real server.
 */
public final class HostServer implements Server {

    private static final Pattern COLOUR = Pattern.compile("§[0-9a-fA-Fk-oK-OrRxX]");
    private static final int HOTBAR = 9;

    private final File root;
    private final File pluginsFolder;
    private final Logger logger;
    private volatile Consumer<String> output = System.out::println;
    private final Object outputLock = new Object();

    private final Map<String, HostWorld> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, HostPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, Known> known = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Command> commands = Collections.synchronizedMap(new LinkedHashMap<>());
    private final HostPluginManager pluginManager;
    private final HostScheduler scheduler;
    private final HostConsoleSender console;
    private final HostScoreboardManager scoreboards;
    private final AtomicInteger entityIds = new AtomicInteger();
    private final ConcurrentLinkedQueue<Runnable> mainQueue = new ConcurrentLinkedQueue<>();
    private volatile Thread primaryThread;
    private volatile int currentTick;
    private volatile boolean stopped;

    /** What the host remembers of a player who has joined: offline-mode servers key them by name. */
    static final class Known {
        final UUID uuid;
        String name;
        long firstPlayed;
        long lastPlayed;
        boolean op;
        String banReason;
        Location lastLocation;

        Known(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }

    /** A server on a folder: plugins/ under it, players remembered in host-players.yml. */
    public HostServer(File root) {
        this.root = root.getAbsoluteFile();
        this.pluginsFolder = new File(this.root, "plugins");
        this.pluginsFolder.mkdirs();
        this.logger = Logger.getLogger("Minecraft." + System.identityHashCode(this));
        this.logger.setUseParentHandlers(false);
        this.logger.setLevel(Level.INFO);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        this.logger.addHandler(new SinkHandler());
        this.primaryThread = Thread.currentThread();
        if (Bukkit.getServer() != null) Bukkit.setServer(null);
        Bukkit.setServer(this);
        this.pluginManager = new HostPluginManager(this);
        this.scheduler = new HostScheduler(this);
        this.console = new HostConsoleSender(this);
        this.scoreboards = new HostScoreboardManager();
        loadKnown();
        registerVanillaCommands();
    }

    // ------------------------------------------------------------------ output

    /** Where every printed line goes (default System.out). */
    public void setOutput(Consumer<String> sink) {
        this.output = sink == null ? System.out::println : sink;
    }

    /** Prints one line (or one per line of a multi-line text) through the sink, § codes removed. */
    public void print(String line) {
        if (line == null) return;
        String plain = strip(line);
        synchronized (outputLock) {
            for (String part : plain.split("\n", -1)) output.accept(part);
        }
    }

    /** Text without § colour and format codes. */
    public static String strip(String text) {
        return text == null ? null : COLOUR.matcher(text).replaceAll("");
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Formats log records as "[OculusAI] INFO text"; a record without a [tag] gets "[host]". */
    private final class SinkHandler extends Handler {
        SinkHandler() {
            setLevel(Level.INFO);
        }

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) return;
            String message = new java.util.logging.SimpleFormatter().formatMessage(record);
            String tag = "[host]";
            if (message.startsWith("[")) {
                int end = message.indexOf("] ");
                if (end > 0) {
                    tag = message.substring(0, end + 1);
                    message = message.substring(end + 2);
                }
            }
            print(tag + " " + record.getLevel().getName() + " " + message);
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                for (String line : trace.toString().split("\\R")) {
                    if (!line.isEmpty()) print(tag + "   " + line);
                }
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    // ------------------------------------------------------------------ life cycle

    /** Loads a plug-in from a jar or a classes folder holding plugin.yml; calls onLoad. */
    public Plugin loadPlugin(File file) {
        return pluginManager.loadPlugin(file);
    }

    public void enablePlugin(Plugin plugin) {
        pluginManager.enablePlugin(plugin);
    }

    /** Registers a plug-in's plugin.yml commands under their names, aliases and plugin:name. */
    void registerCommands(Plugin plugin) {
        for (Command command : PluginCommandYamlParser.parse(plugin)) {
            String prefix = plugin.getName().toLowerCase(Locale.ENGLISH);
            String name = command.getName().toLowerCase(Locale.ENGLISH);
            commands.putIfAbsent(name, command);
            commands.put(prefix + ":" + name, command);
            for (String alias : command.getAliases()) {
                String a = alias.toLowerCase(Locale.ENGLISH);
                commands.putIfAbsent(a, command);
                commands.put(prefix + ":" + a, command);
            }
        }
    }

    /**
     * One tick on the calling thread, which becomes the primary thread: queued work
     * (runOnMain), the scheduler's due tasks, then the entities' tick (potion effects count down,
     * burning stops, fireworks that went off are removed).
     */
    public void tick() {
        primaryThread = Thread.currentThread();
        Runnable queued;
        while ((queued = mainQueue.poll()) != null) {
            try {
                queued.run();
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Queued work failed", failure);
            }
        }
        scheduler.mainThreadHeartbeat(currentTick);
        for (HostWorld world : worlds()) {
            world.tickEntities();
        }
        currentTick++;
    }

    /** Work to run on the primary thread at the start of the next tick. */
    public void runOnMain(Runnable task) {
        mainQueue.add(task);
    }

    /** Disables every plug-in (onDisable), cancels the tasks, saves the known players. */
    @Override
    public void shutdown() {
        if (stopped) return;
        stopped = true;
        primaryThread = Thread.currentThread();
        for (HostPlayer player : new ArrayList<>(online.values())) {
            player.kickPlayer("Server closed");
        }
        pluginManager.disablePlugins();
        scheduler.shutdown();
        saveKnown();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    public File getRoot() {
        return root;
    }

    public int nextEntityId() {
        return entityIds.incrementAndGet();
    }

    // ------------------------------------------------------------------ players

    /** A player joins (as a non-op unless known as one); fires PlayerJoinEvent. */
    /**
     * A player joins. With op true he is made op before PlayerJoinEvent fires. A banned player
     * is refused, as at login: the kick line is printed and null returned.
     */
    public HostPlayer join(String name, boolean op) {
        HostPlayer already = findPlayer(name);
        if (already != null) return already;
        UUID uuid = offlineUuid(name);
        Known record = known.get(uuid);
        if (record != null && record.banReason != null) {
            print("[kick " + name + "] You are banned from this server." + (record.banReason.isEmpty() ? "" : "\nReason: " + record.banReason));
            return null;
        }
        long now = System.currentTimeMillis();
        if (record == null) {
            record = new Known(uuid, name);
            known.put(uuid, record);
        }
        if (record.firstPlayed <= 0) {
            record.firstPlayed = now;
            record.lastPlayed = now;
        }
        record.name = name;
        if (op) record.op = true;
        HostWorld world = defaultWorld();
        Location at = record.lastLocation != null && record.lastLocation.isWorldLoaded()
                ? record.lastLocation.clone() : world.getSpawnLocation();
        HostPlayer player = new HostPlayer(this, (HostWorld) at.getWorld(), at, uuid, name, record);
        record.lastPlayed = now;
        online.put(uuid, player);
        ((HostWorld) at.getWorld()).addEntity(player);
        saveKnown();
        PlayerJoinEvent event = new PlayerJoinEvent(player, "§e" + name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null && !event.getJoinMessage().isEmpty()) {
            for (HostPlayer p : onlinePlayers()) p.sendMessage(event.getJoinMessage());
        }
        showWorld(player);
        return player;
    }

    /** A player leaves: PlayerQuitEvent, his open inventory closes, he leaves his world. */
    public void quit(Player player) {
        if (!(player instanceof HostPlayer host) || !online.containsKey(host.getUniqueId())) return;
        PlayerQuitEvent event = new PlayerQuitEvent(host, "§e" + host.getName() + " left the game");
        pluginManager.callEvent(event);
        host.closeInventory(InventoryCloseEvent.Reason.DISCONNECT);
        online.remove(host.getUniqueId());
        host.getHostWorld().removeEntity(host);
        host.markOffline();
        Known record = known.get(host.getUniqueId());
        if (record != null) {
            record.lastPlayed = System.currentTimeMillis();
            record.lastLocation = host.getLocation();
        }
        saveKnown();
        if (event.getQuitMessage() != null && !event.getQuitMessage().isEmpty()) {
            for (HostPlayer p : onlinePlayers()) p.sendMessage(event.getQuitMessage());
        }
    }

    /** The online player of that name, ignoring case, or null. */
    public HostPlayer findPlayer(String name) {
        if (name == null) return null;
        for (HostPlayer player : onlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** A live entity (players included) with that id in any world, or null. */
    public Entity entityById(int id) {
        for (HostWorld world : worlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getEntityId() == id) return entity;
            }
        }
        return null;
    }

    public List<HostPlayer> onlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    Known known(UUID uuid) {
        return known.get(uuid);
    }

    void saveKnown() {
        YamlConfiguration yaml = new YamlConfiguration();
        synchronized (known) {
            for (Known k : known.values()) {
                String base = k.uuid.toString();
                yaml.set(base + ".name", k.name);
                yaml.set(base + ".first-played", k.firstPlayed);
                yaml.set(base + ".last-played", k.lastPlayed);
                yaml.set(base + ".op", k.op);
                if (k.banReason != null) yaml.set(base + ".banned", k.banReason);
            }
        }
        try {
            yaml.save(new File(root, "host-players.yml"));
        } catch (IOException failed) {
            logger.log(Level.WARNING, "Could not save host-players.yml", failed);
        }
    }

    private void loadKnown() {
        File file = new File(root, "host-players.yml");
        if (!file.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String key : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(key);
            if (section == null) continue;
            try {
                Known k = new Known(UUID.fromString(key), section.getString("name"));
                k.firstPlayed = section.getLong("first-played");
                k.lastPlayed = section.getLong("last-played");
                k.op = section.getBoolean("op");
                k.banReason = section.getString("banned");
                known.put(k.uuid, k);
            } catch (IllegalArgumentException malformed) {
                logger.warning("host-players.yml: skipping " + key + ": " + malformed.getMessage());
            }
        }
    }

    /** Sets or clears op on a player, online or not (remembered). */
    void setOp(UUID uuid, String name, boolean value) {
        Known record = known.get(uuid);
        if (record == null) {
            record = new Known(uuid, name);
            known.put(uuid, record);
        }
        record.op = value;
        saveKnown();
    }

    boolean isOp(UUID uuid) {
        Known record = known.get(uuid);
        return record != null && record.op;
    }

    // ------------------------------------------------------------------ inventories

    /**
     * A click on a raw slot of the player's open view: InventoryClickEvent fires and, when no
     * handler cancels it, the items move as the click says (pick up, place, half, shift-move).
     */
    public InventoryClickEvent click(HostPlayer player, int rawSlot, ClickType click) {
        InventoryView view = player.getOpenInventory();
        InventoryType.SlotType slotType = view.getSlotType(rawSlot);
        ItemStack current = rawSlot == InventoryView.OUTSIDE ? null : view.getItem(rawSlot);
        ItemStack cursor = view.getCursor();
        boolean hasItem = current != null && !current.getType().isAir();
        boolean hasCursor = cursor != null && !cursor.getType().isAir();
        InventoryAction action;
        if (rawSlot == InventoryView.OUTSIDE) {
            action = hasCursor ? (click.isRightClick() ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.DROP_ALL_CURSOR) : InventoryAction.NOTHING;
        } else if (click.isShiftClick()) {
            action = hasItem ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
        } else if (click == ClickType.LEFT || click == ClickType.RIGHT) {
            if (!hasCursor) {
                action = !hasItem ? InventoryAction.NOTHING : click == ClickType.LEFT ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
            } else if (!hasItem) {
                action = click == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
            } else if (current.isSimilar(cursor)) {
                action = click == ClickType.LEFT ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
            } else {
                action = InventoryAction.SWAP_WITH_CURSOR;
            }
        } else {
            // Number keys, double clicks, middle clicks and drop keys all become UNKNOWN here and
            // move nothing, whereas the real server turns them into actions such as hotbar swaps,
            // collecting to the cursor or dropping the slot's item.
            action = InventoryAction.UNKNOWN;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, slotType, rawSlot, click, action);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) applyClick(player, view, rawSlot, action);
        return event;
    }

    private void applyClick(HostPlayer player, InventoryView view, int rawSlot, InventoryAction action) {
        ItemStack current = rawSlot == InventoryView.OUTSIDE ? null : view.getItem(rawSlot);
        ItemStack cursor = view.getCursor();
        switch (action) {
            case PICKUP_ALL -> {
                view.setCursor(current);
                view.setItem(rawSlot, null);
            }
            case PICKUP_HALF -> {
                int take = (current.getAmount() + 1) / 2;
                ItemStack picked = current.clone();
                picked.setAmount(take);
                view.setCursor(picked);
                ItemStack rest = current.clone();
                rest.setAmount(current.getAmount() - take);
                view.setItem(rawSlot, rest.getAmount() > 0 ? rest : null);
            }
            case PLACE_ALL, PLACE_ONE -> {
                int have = current == null ? 0 : current.getAmount();
                int room = cursor.getMaxStackSize() - have;
                int move = Math.min(action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(), Math.max(0, room));
                ItemStack placed = cursor.clone();
                placed.setAmount(have + move);
                view.setItem(rawSlot, placed);
                ItemStack left = cursor.clone();
                left.setAmount(cursor.getAmount() - move);
                view.setCursor(left.getAmount() > 0 ? left : null);
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(rawSlot, cursor);
                view.setCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory from = view.getInventory(rawSlot);
                Inventory to = from == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                view.setItem(rawSlot, null);
                Map<Integer, ItemStack> left = to.addItem(current.clone());
                if (!left.isEmpty()) view.setItem(rawSlot, left.values().iterator().next());
            }
            case DROP_ALL_CURSOR, DROP_ONE_CURSOR -> {
                ItemStack drop = cursor.clone();
                if (action == InventoryAction.DROP_ONE_CURSOR) drop.setAmount(1);
                player.getWorld().dropItem(player.getEyeLocation(), drop);
                ItemStack left = cursor.clone();
                left.setAmount(cursor.getAmount() - drop.getAmount());
                view.setCursor(left.getAmount() > 0 ? left : null);
            }
            default -> {
                // Nothing moves.
            }
        }
    }

    /** The player closes his open inventory himself (InventoryCloseEvent, reason PLAYER). */
    public void closeInventory(HostPlayer player) {
        player.closeInventory(InventoryCloseEvent.Reason.PLAYER);
    }

    // ------------------------------------------------------------------ commands

    public Map<String, Command> getCommands() {
        synchronized (commands) {
            return new LinkedHashMap<>(commands);
        }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] args = line.split(" +");
        if (args.length == 0 || args[0].isEmpty()) return false;
        String label = args[0].toLowerCase(Locale.ENGLISH);
        Command target = commands.get(label);
        if (target == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        // Failures are reported to the sender and logged, and true is still returned; Bukkit's
        // command map instead rethrows a CommandException, wrapping any other Throwable in one, so
        // the caller of dispatchCommand gets the exception.
        try {
            target.execute(sender, label, java.util.Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException ex) {
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Command exception: /" + line, ex);
        } catch (Throwable ex) {
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + target, ex);
        }
        return true;
    }

    /**
     * The suggestions for a partial command line: command labels for the first word, else the
     * command's completer (its permission checked first), with the last word possibly empty.
     */
    public List<String> tabComplete(CommandSender sender, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        int space = line.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            String start = line.toLowerCase(Locale.ENGLISH);
            for (Map.Entry<String, Command> entry : getCommands().entrySet()) {
                if (entry.getKey().startsWith(start) && entry.getValue().testPermissionSilent(sender)) labels.add(entry.getKey());
            }
            Collections.sort(labels);
            return labels;
        }
        String label = line.substring(0, space).toLowerCase(Locale.ENGLISH);
        Command target = commands.get(label);
        if (target == null || !target.testPermissionSilent(sender)) return List.of();
        String[] args = line.substring(space + 1).split(" ", -1);
        try {
            List<String> result = target.tabComplete(sender, label, args);
            return result == null ? List.of() : result;
        } catch (CommandException ex) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line, ex);
            return List.of();
        }
    }

    /**
     * The vanilla commands a plug-in may dispatch: kick (e.g. as punishment.command), ban
     * (Punishments' vanilla ban) and pardon to lift it.
     */
    private void registerVanillaCommands() {
        vanilla("kick", "minecraft.command.kick", (sender, args) -> {
            HostPlayer player = args.length < 1 ? null : findPlayer(args[0]);
            if (player == null) {
                sender.sendMessage("§cNo player was found");
                return;
            }
            String reason = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
            player.kickPlayer(reason.isEmpty() ? "Kicked by an operator" : reason);
            sender.sendMessage("Kicked " + player.getName());
        });
        vanilla("ban", "minecraft.command.ban", (sender, args) -> {
            if (args.length < 1) {
                sender.sendMessage("§cUsage: /ban <targets> [<reason>]");
                return;
            }
            OfflinePlayer target = getOfflinePlayer(args[0]);
            String reason = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
            Known record = known.get(target.getUniqueId());
            if (record == null) {
                record = new Known(target.getUniqueId(), args[0]);
                known.put(record.uuid, record);
            }
            if (record.banReason != null) {
                sender.sendMessage("§cNothing changed. The player is already banned");
                return;
            }
            record.banReason = reason;
            saveKnown();
            sender.sendMessage("Banned " + record.name + ": " + (reason.isEmpty() ? "Banned by an operator." : reason));
            HostPlayer player = findPlayer(args[0]);
            if (player != null) player.kickPlayer("You are banned from this server." + (reason.isEmpty() ? "" : "\nReason: " + reason));
        });
        vanilla("pardon", "minecraft.command.pardon", (sender, args) -> {
            if (args.length < 1) {
                sender.sendMessage("§cUsage: /pardon <targets>");
                return;
            }
            Known record = known.get(getOfflinePlayer(args[0]).getUniqueId());
            if (record == null || record.banReason == null) {
                sender.sendMessage("§cNothing changed. The player isn't banned");
                return;
            }
            record.banReason = null;
            saveKnown();
            sender.sendMessage("Unbanned " + record.name);
        });
    }

    private interface VanillaAction {
        void run(CommandSender sender, String[] args);
    }

    private void vanilla(String name, String permission, VanillaAction action) {
        Command command = new Command(name) {
            @Override
            public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                if (!testPermission(sender)) return true;
                action.run(sender, args);
                return true;
            }
        };
        command.setPermission(permission);
        commands.put(name, command);
        commands.put("minecraft:" + name, command);
    }

    // ------------------------------------------------------------------ worlds

    public List<HostWorld> worlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds.values());
        }
    }

    /** The first world created; created as "world" if none exists yet. */
    public HostWorld defaultWorld() {
        List<HostWorld> all = worlds();
        return all.isEmpty() ? (HostWorld) createWorld(new WorldCreator("world")) : all.get(0);
    }

    @Override
    public World createWorld(WorldCreator creator) {
        synchronized (worlds) {
            HostWorld existing = worlds.get(creator.name());
            if (existing != null) return existing;
            HostWorld world = new HostWorld(this, creator);
            worlds.put(creator.name(), world);
            return world;
        }
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds());
    }

    // ------------------------------------------------------------------ Server

    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(onlinePlayers()); }
    @Override public File getUpdateFolderFile() { return new File(pluginsFolder, "update"); }

    @Override
    public Player getPlayerExact(String name) {
        return findPlayer(name);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }

    public HostScheduler scheduler() {
        return scheduler;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commands.get(name.toLowerCase(Locale.ENGLISH));
        return command instanceof PluginCommand pc ? pc : null;
    }

    @Override public Logger getLogger() { return logger; }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        HostPlayer player = findPlayer(name);
        if (player != null) return player;
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new HostOfflinePlayer(this, offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        HostPlayer player = findPlayer(name);
        if (player != null) return player;
        synchronized (known) {
            for (Known record : known.values()) {
                if (record.name != null && record.name.equalsIgnoreCase(name) && record.firstPlayed > 0) {
                    return new HostOfflinePlayer(this, record.uuid, record.name);
                }
            }
        }
        return null;
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) throws IllegalArgumentException {
        if (size < 9 || size > 54 || size % HOTBAR != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        // The owner argument is not passed on, although in Bukkit the new inventory reports that
        // owner through getHolder.
        return new HostInventory(size, InventoryType.CHEST, title);
    }

    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }
    @Override public ItemFactory getItemFactory() { return HostItemFactory.INSTANCE; }

    @Override
    public boolean isPrimaryThread() {
        // The primary thread is whichever thread last built, ticked or shut down this server, not
        // one fixed server thread as in Bukkit, so the same thread can pass here at one moment and
        // fail later.
        return Thread.currentThread() == primaryThread;
    }

    @Override public int getCurrentTick() { return currentTick; }

    /** Tells the console's packet flows that a non-player entity appeared (its spawn packet). */
    void entitySpawned(Entity entity) {
        try {
            standin.host.console.PacketFlows.spawned(entity);
        } catch (RuntimeException | LinkageError failed) {
            logger.log(Level.WARNING, "Spawn packet of " + entity + " failed", failed);
        }
    }

    /** Tells the console's packet flows that a non-player entity went (its destroy packet). */
    void entityRemoved(Entity entity) {
        try {
            standin.host.console.PacketFlows.removed(entity);
        } catch (RuntimeException | LinkageError failed) {
            logger.log(Level.WARNING, "Destroy packet of " + entity + " failed", failed);
        }
    }

    /** Tells the console's packet flows that a player arrived in a world (its entities' spawn packets). */
    void showWorld(Player player) {
        try {
            standin.host.console.PacketFlows.showWorld(player);
        } catch (RuntimeException | LinkageError failed) {
            logger.log(Level.WARNING, "World packets for " + player.getName() + " failed", failed);
        }
    }

    /** Whether a game mode takes damage. */
    static boolean hurtable(GameMode mode) {
        return mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE;
    }
}
