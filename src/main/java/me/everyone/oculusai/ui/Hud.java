package me.everyone.oculusai.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.config.Config;
import me.everyone.oculusai.core.Msg;
import me.everyone.oculusai.core.Platform;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.core.Values;
import me.everyone.oculusai.detection.crystal.CrystalTimeline;
import me.everyone.oculusai.player.PlayerData;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * {@code /oai prob}: one player's live readings on the watcher's action bar and on a hologram
 * above that player, which follows them and which only the watcher can see, so the suspect never
 * reads their own numbers. A watch ends on {@code /oai prob off}, when either player leaves, or
 * after {@code display.hologram-seconds} without a new aim reading. One watch per watcher: a
 * second {@code /oai prob} replaces the first.
 */
public final class Hud implements Service, Listener {

    /** Ticks between two updates: the hologram keeps up with a sprinting player at 10 a second. */
    private static final long PERIOD = 2;
    /**
     * The client shows an action bar for about three seconds, so it is resent every second
     * (every fifth update) to stay on screen.
     */
    private static final int ACTION_BAR_EVERY = 5;

    private final OculusAI plugin;
    /** Each watcher's watch. */
    private final Map<UUID, Watch> watches = new ConcurrentHashMap<>();

    public Hud(OculusAI plugin) {
        this.plugin = plugin;
    }

    /** One watcher following one target. */
    private static final class Watch {
        private final Player watcher;
        private final PlayerData target;
        private volatile Platform.Cancellable task;
        private volatile TextDisplay hologram;
        /** The target's aim reading count when it last moved, and when that was. */
        private long sequence;
        private long changedAt;
        private int updates;

        private Watch(Player watcher, PlayerData target) {
            this.watcher = watcher;
            this.target = target;
        }
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
        for (UUID watcher : watches.keySet()) {
            Watch watch = watches.remove(watcher);
            if (watch != null) {
                end(watch);
            }
        }
    }

    /** Starts showing {@code target}'s readings to {@code watcher}, ending any earlier watch. */
    public void watch(Player watcher, PlayerData target) {
        stop(watcher);
        Watch watch = new Watch(watcher, target);
        watch.sequence = target.readingSequence();
        watch.changedAt = System.currentTimeMillis();
        watches.put(watcher.getUniqueId(), watch);
        // The task follows the target's region, where the hologram that follows them lives.
        watch.task = plugin.platform().entityRepeating(target.player(), 1, PERIOD,
                () -> update(watch));
    }

    /** Ends the watcher's watch, if any: the hologram is removed and the action bar cleared. */
    public void stop(Player watcher) {
        Watch watch = watches.remove(watcher.getUniqueId());
        if (watch != null) {
            end(watch);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID gone = event.getPlayer().getUniqueId();
        for (Map.Entry<UUID, Watch> entry : watches.entrySet()) {
            Watch watch = entry.getValue();
            if (entry.getKey().equals(gone) || watch.target.uuid().equals(gone)) {
                finish(watch);
            }
        }
    }

    private void update(Watch watch) {
        Player target = watch.target.player();
        if (!watch.watcher.isOnline() || target == null || !target.isOnline()) {
            finish(watch);
            return;
        }
        long now = System.currentTimeMillis();
        long sequence = watch.target.readingSequence();
        if (sequence != watch.sequence) {
            watch.sequence = sequence;
            watch.changedAt = now;
        } else if (now - watch.changedAt > plugin.config().hologramSeconds() * 1000L) {
            // With the default 30, a player who stopped fighting half a minute ago leaves the
            // watcher's screen on their own.
            finish(watch);
            return;
        }

        Map<String, String> fill = fill(watch.target);
        Location above = target.getLocation().add(0,
                target.getHeight() + plugin.config().hologramOffset(), 0);
        hologram(watch, above, lines(fill));

        if (watch.updates++ % ACTION_BAR_EVERY == 0) {
            String format = plugin.config().actionBarFormat();
            actionBar(watch.watcher, Msg.parse(format == null || format.isBlank()
                    ? plugin.hudConfig().actionBar() : format, fill));
        }
    }

    /** The first {@code display.hologram-lines} lines of the layout, filled; none hides it. */
    private String lines(Map<String, String> fill) {
        List<String> lines = new ArrayList<>();
        for (String line : plugin.hudConfig().hologram()) {
            if (lines.size() >= plugin.config().hologramLines()) {
                break;
            }
            lines.add(Msg.parse(line, fill));
        }
        return String.join("\n", lines);
    }

    private void hologram(Watch watch, Location at, String text) {
        TextDisplay hologram = watch.hologram;
        if (text.isEmpty()) {
            remove(watch);
            return;
        }
        // A display cannot follow its target into another world, so it is made anew there.
        if (hologram != null && (!hologram.isValid() || !hologram.getWorld().equals(at.getWorld()))) {
            remove(watch);
            hologram = null;
        }
        if (hologram == null) {
            hologram = at.getWorld().spawn(at, TextDisplay.class, display -> {
                // Hidden from everyone before it is first sent, then shown to the watcher alone.
                display.setVisibleByDefault(false);
                display.setPersistent(false);
                display.setBillboard(Display.Billboard.CENTER);
            });
            watch.watcher.showEntity(plugin, hologram);
            watch.hologram = hologram;
        } else {
            hologram.teleportAsync(at);
        }
        hologram.setText(text);
    }

    private Map<String, String> fill(PlayerData data) {
        Config config = plugin.config();
        List<PlayerData.Reading> readings = data.readings();
        CrystalTimeline.Reading crystal = data.crystal().reading();
        // The same math switch as /oai prob's reply: off shows the raw model probability.
        double probability = data.displayProbability(!plugin.detection().mathEnabled());
        return Map.of(
                "player", data.name(),
                "probability", Values.probability(config, probability),
                "buffer", Values.buffer(config, data.buffer()),
                "max", Msg.round(config.bufferMax(), 1),
                "recent", Values.recent(readings),
                "average", Values.average(readings),
                "crystal", Values.probability(config, crystal.probability()));
    }

    /** Ends a watch from inside: only the watch still current for its watcher is ended. */
    private void finish(Watch watch) {
        if (watches.remove(watch.watcher.getUniqueId(), watch)) {
            end(watch);
        }
    }

    private void end(Watch watch) {
        Platform.Cancellable task = watch.task;
        if (task != null) {
            task.cancel();
        }
        remove(watch);
        if (watch.watcher.isOnline()) {
            actionBar(watch.watcher, "");
        }
    }

    private void remove(Watch watch) {
        TextDisplay hologram = watch.hologram;
        watch.hologram = null;
        if (hologram != null) {
            plugin.platform().onEntity(hologram, hologram::remove);
        }
    }

    private static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                text.isEmpty() ? new TextComponent[]{new TextComponent("")}
                        : TextComponent.fromLegacyText(text));
    }
}
