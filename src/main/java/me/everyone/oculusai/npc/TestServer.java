package me.everyone.oculusai.npc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.config.Config;
import me.everyone.oculusai.core.Msg;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.core.TickLoop;
import me.everyone.oculusai.core.Values;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.WorldType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The test arena (test-server.enabled): its world with the {@link CitadelArena} built in it, every
 * joining player sent to its spawn, a sidebar of each player's live readings, obsidian only in the
 * crystal lab, and the arena model's wish for per-tick data. Nothing happens when it is off.
 */
public final class TestServer implements Service, Listener {

    private static final String OBJECTIVE = "oculusai_arena";

    private final OculusAI plugin;
    /** One sidebar per player in the arena, so one player's readings never show on another's. */
    private final Map<UUID, Scoreboard> boards = new ConcurrentHashMap<>();

    private volatile World world;
    private volatile CitadelArena arena;
    /** Set once the arena is built; a player who joins before that is left where they are. */
    private volatile boolean ready;
    /** Whether the arena model last read wants per-tick data with each prediction. */
    private volatile boolean modelWantsTicks;
    /** The arena model's name for the sidebar, or null before the service answered. */
    private volatile String model;
    private TickLoop.Handle sidebarTask;
    private TickLoop.Handle modelTask;

    public TestServer(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        if (!plugin.config().testServerEnabled()) return;
        String name = plugin.config().testServerWorld();
        world = plugin.getServer().getWorld(name);
        if (world == null) {
            if (plugin.platform().folia()) {
                // Folia cannot create a world while running, as the start banner says.
                plugin.getLogger().warning("Test arena is off: world '" + name + "' does not exist,"
                        + " and Folia cannot create one. Make it the server's own world.");
                return;
            }
            // Flat, so the arena at x/z 1024 stands on level ground, not in a hillside.
            world = plugin.getServer().createWorld(new WorldCreator(name).type(WorldType.FLAT));
            if (world == null) {
                plugin.getLogger().warning("Test arena is off: world '" + name + "' could not be created.");
                return;
            }
        }
        arena = new CitadelArena(plugin, world);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // On Paper the build is done inline and this runs at once; on Folia once every chunk is
        // painted on its own region.
        arena.build().whenComplete((done, failure) -> {
            if (failure != null) {
                plugin.getLogger().warning("Test arena build failed: " + failure.getMessage());
                return;
            }
            ready = true;
            plugin.npcs().populate(arena.stations());
        });
        schedule();
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
        cancelTasks();
        for (UUID id : boards.keySet()) {
            Player player = plugin.getServer().getPlayer(id);
            if (player != null) player.setScoreboard(plugin.getServer().getScoreboardManager().getMainScoreboard());
        }
        boards.clear();
        ready = false;
        modelWantsTicks = false;
        model = null;
        arena = null;
        world = null;
    }

    /** The refresh periods may have changed; the arena and its NPCs stay as they are. */
    @Override
    public void reload() {
        if (arena == null) return;
        cancelTasks();
        schedule();
    }

    /**
     * Whether predictions for this player should carry per-tick data: only in the arena, and
     * only while the arena model asks for it.
     */
    public boolean arenaWantsTicks(UUID player) {
        if (!modelWantsTicks || world == null) return false;
        Player online = plugin.getServer().getPlayer(player);
        return online != null && inArena(online);
    }

    private void schedule() {
        // Folia has no scoreboards, so the arena has no sidebar there.
        if (!plugin.platform().folia()) {
            sidebarTask = plugin.ticks().every(plugin.config().testServerScoreboardTicks(),
                    this::refreshSidebars);
        }
        // The first read comes on the next tick, then one every model-refresh-seconds.
        modelTask = plugin.ticks().every(0L, plugin.config().testServerModelRefreshSeconds() * 20L,
                this::readModel);
    }

    private void cancelTasks() {
        if (sidebarTask != null) sidebarTask.cancel();
        if (modelTask != null) modelTask.cancel();
        sidebarTask = null;
        modelTask = null;
    }

    private void readModel() {
        // No answer counts as a model that wants nothing extra.
        plugin.api().arenaModel().thenAccept(answer -> {
            modelWantsTicks = answer != null && answer.wantsTicks();
            model = answer == null ? null : answer.id();
        });
    }

    private boolean inArena(Player player) {
        return world != null && world.equals(player.getWorld());
    }

    /** Sends the player to the arena's spawn, and gives them the sidebar once there. */
    private void sendToArena(Player player) {
        if (!ready) return;
        plugin.platform().teleport(player, arena.spawn(), () -> sidebar(player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        sendToArena(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        if (world == null) return;
        if (world.equals(event.getFrom())) {
            left(player, false);
        } else if (inArena(player)) {
            // Our own teleport lands here too, already on the spawn; only others are moved.
            Location at = player.getLocation();
            if (!ready || at.distanceSquared(arena.spawn()) > 1.0) sendToArena(player);
            else sidebar(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (inArena(event.getPlayer())) left(event.getPlayer(), true);
        boards.remove(event.getPlayer().getUniqueId());
    }

    /**
     * ResourcePack's own handler ran first (registered earlier, same priority), so the logo gate
     * is already open or shut: the title is redrawn now rather than at the next refresh.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPackStatus(PlayerResourcePackStatusEvent event) {
        Player player = event.getPlayer();
        if (inArena(player) && boards.containsKey(player.getUniqueId())) {
            plugin.platform().onEntity(player, () -> sidebar(player));
        }
    }

    /** Obsidian belongs to the crystal lab; anywhere else in the arena it is refused. */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (arena == null || event.getBlockPlaced().getType() != Material.OBSIDIAN) return;
        Location at = event.getBlockPlaced().getLocation();
        if (!world.equals(at.getWorld()) || arena.crystalBuildingArea(at)) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(plugin.config().prefix()
                + plugin.lang().text("test-server.obsidian-outside-lab"));
    }

    /**
     * A player left the arena: their sidebar goes, and when nobody is left the lab's obsidian is
     * cleared for the next visitors.
     */
    private void left(Player player, boolean quitting) {
        if (boards.remove(player.getUniqueId()) != null && !quitting) {
            player.setScoreboard(plugin.getServer().getScoreboardManager().getMainScoreboard());
        }
        // A quitting player is still listed in the world during the event, so they are skipped.
        for (Player other : world.getPlayers()) {
            if (!other.getUniqueId().equals(player.getUniqueId())) return;
        }
        arena.clearPracticeBlocks();
    }

    private void refreshSidebars() {
        if (world == null) return;
        for (Player player : world.getPlayers()) {
            plugin.platform().onEntity(player, () -> sidebar(player));
        }
    }

    /**
     * Draws the player's sidebar afresh from hud.yml's layout: the objective is registered again
     * each time, so a line whose value changed replaces the old one instead of standing beside it.
     */
    private void sidebar(Player player) {
        if (plugin.platform().folia() || !player.isOnline() || !inArena(player)) return;
        Scoreboard board = boards.computeIfAbsent(player.getUniqueId(),
                id -> plugin.getServer().getScoreboardManager().getNewScoreboard());
        if (player.getScoreboard() != board) player.setScoreboard(board);
        Objective old = board.getObjective(OBJECTIVE);
        if (old != null) old.unregister();
        Map<String, String> fill = fill(player);
        Objective objective = board.registerNewObjective(OBJECTIVE, "dummy",
                plugin.resourcePack().logo(player) + line(plugin.hudConfig().sidebarTitle(), fill));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        List<String> lines = new ArrayList<>();
        int spacers = 0;
        for (String template : plugin.hudConfig().sidebar()) {
            String line = line(template, fill);
            // Entries must differ, so each blank line is a different colour code: §0, §1, ...
            lines.add(line.isBlank() ? "§" + Character.forDigit(spacers++ % 16, 16) : line);
        }
        // The top line gets the highest score, e.g. 8 lines score 8 down to 1.
        for (int i = 0; i < lines.size(); i++) {
            objective.getScore(lines.get(i)).setScore(lines.size() - i);
        }
    }

    /** A template filled and parsed; a placeholder with no value here is dropped, not shown. */
    private static String line(String template, Map<String, String> fill) {
        return Msg.parse(Msg.fill(template, fill).replaceAll("%[A-Za-z0-9_-]+%", ""));
    }

    /** The values hud.yml's sidebar may name, for one player. */
    private Map<String, String> fill(Player player) {
        Config config = plugin.config();
        PlayerData data = plugin.data().get(player);
        Map<String, String> fill = new HashMap<>();
        fill.put("player", player.getName());
        // Before any reading a player has no data yet; a dash stands for each value then.
        fill.put("probability", data == null ? "-" : Values.probability(config, data.probability()));
        fill.put("buffer", data == null ? "-" : Values.buffer(config, data.buffer()));
        fill.put("max", Msg.round(config.bufferMax(), 1));
        String model = this.model;
        fill.put("model", model == null || model.isBlank() ? "-" : model);
        fill.put("npcs", Integer.toString(plugin.npcs().alive()));
        fill.put("online", Integer.toString(plugin.getServer().getOnlinePlayers().size()));
        return fill;
    }
}
