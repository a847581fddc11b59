package me.everyone.oculusai.ui;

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
import me.everyone.oculusai.detection.crystal.CrystalTimeline;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /ai monitor}: a line to staff for every new aim reading of a player who fought in melee
 * within {@code monitor.pvp-seconds}, and for every new crystal reading, which is itself a crystal
 * fight that just happened (a player who only places and breaks crystals never lands a melee
 * hit). A reading is new when its sequence number moved on since the last look, so a player whose
 * last reading was a minute ago sends nothing more.
 */
public final class Monitor implements Service {

    /** Ticks between two looks; a window takes a second, so no reading waits long. */
    private static final long PERIOD = 5;
    private static final String PERMISSION = "oculusai.alerts";

    private final OculusAI plugin;
    /**
     * Feeds switched by the command, keyed by player uuid or, for the console, its name. Staff
     * not in it follow {@code monitor.enabled}.
     */
    private final Map<String, Boolean> chosen = new ConcurrentHashMap<>();
    /**
     * The reading sequence of each online player at the last look. Rebuilt on every look, so a
     * player who left drops out.
     */
    private Map<UUID, Long> aimSeen = Map.of();
    private Map<UUID, Long> crystalSeen = Map.of();
    private TickLoop.Handle task;

    public Monitor(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        task = plugin.ticks().every(PERIOD, this::look);
    }

    @Override
    public void disable() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        aimSeen = Map.of();
        crystalSeen = Map.of();
    }

    /** Flips the sender's feed and returns whether it is on now. */
    public boolean toggleGlobal(CommandSender sender) {
        boolean next = !on(sender);
        chosen.put(key(sender), next);
        return next;
    }

    private boolean on(CommandSender sender) {
        Boolean choice = chosen.get(key(sender));
        if (choice != null) {
            return choice;
        }
        // The console gets the feed only once switched on, so monitor.enabled: true does not
        // fill the server log with a line per reading.
        return sender instanceof Player && plugin.config().monitorEnabled();
    }

    private static String key(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId().toString() : sender.getName();
    }

    private void look() {
        Map<UUID, Long> aim = new HashMap<>();
        Map<UUID, Long> crystal = new HashMap<>();
        List<String> lines = new ArrayList<>();
        long pvp = plugin.config().monitorPvpMs();
        for (PlayerData data : plugin.data().all()) {
            long aimSequence = data.readingSequence();
            CrystalTimeline.Reading reading = data.crystal().reading();
            aim.put(data.uuid(), aimSequence);
            crystal.put(data.uuid(), reading.sequence());
            // A player first seen at this look has no earlier count, so readings taken before
            // the feed saw them are not sent as new.
            Long before = aimSeen.get(data.uuid());
            if (before != null && aimSequence > before && data.inCombat(pvp)) {
                lines.add(aimLine(data));
            }
            before = crystalSeen.get(data.uuid());
            if (before != null && reading.sequence() > before) {
                lines.add(crystalLine(data, reading));
            }
        }
        aimSeen = aim;
        crystalSeen = crystal;
        if (lines.isEmpty()) {
            return;
        }
        String prefix = plugin.config().prefix();
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online.hasPermission(PERMISSION) && on(online)) {
                lines.forEach(line -> online.sendMessage(prefix + line));
            }
        }
        CommandSender console = plugin.getServer().getConsoleSender();
        if (on(console)) {
            lines.forEach(line -> console.sendMessage(prefix + line));
        }
    }

    private String aimLine(PlayerData data) {
        Config config = plugin.config();
        // The same math switch as /oai prob: off shows the raw model probability.
        double probability = data.displayProbability(!plugin.detection().mathEnabled());
        return plugin.lang().text("monitor.aim-line", Map.of(
                "player", data.name(),
                "metrics", Values.inline(config, probability, data.buffer()),
                "recent", Values.recent(data.readings())));
    }

    private String crystalLine(PlayerData data, CrystalTimeline.Reading reading) {
        return plugin.lang().text("monitor.crystal-line", Map.of(
                "player", data.name(),
                "probability", Values.probability(plugin.config(), reading.probability()),
                "buffer", Msg.round(reading.buffer(), 1)));
    }
}
