/*
 * Keeps a crystal-model prediction hook on each player's crystal timeline while analysis is
 * enabled and the model is reachable, and removes it otherwise. When a timeline emits a window,
 * submit labels the summary values with column names and sends them with the flattened tick data
 * for an asynchronous prediction. A usable probability is passed to accept on the player's entity,
 * which updates the suspicion buffer, runs the checks and may punish. The inFlight map, keyed by
 * player UUID, allows only one pending request per player.
 */
package me.everyone.oculusai.detection.crystal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.core.TickLoop;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.entity.Player;

/**
 * Crystal-aura analysis. Every 20 ticks a prediction sink is attached to or
 * detached from each player's crystal timeline, depending on whether analysis
 * is enabled and the crystal model is reachable.
 */
public final class CrystalDetection implements Service {

    private final OculusAI plugin;
    /**
     * An entry is added when a request starts and removed in whenComplete on success or failure,
     * so windows emitted while a request is pending are dropped rather than queued.
     */
    private final Map<UUID, Boolean> inFlight = new ConcurrentHashMap<>();
    private TickLoop.Handle task;

    public CrystalDetection(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        task = plugin.ticks().every(20L, this::attach);
    }

    @Override
    public void disable() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        for (PlayerData data : plugin.data().all()) {
            data.crystal().sink(null);
        }
        inFlight.clear();
    }

    private boolean active() {
        return plugin.config().analysisEnabled() && plugin.api().reachable() && plugin.api().crystalModel();
    }

    private void attach() {
        boolean active = active();
        for (PlayerData data : plugin.data().all()) {
            CrystalTimeline timeline = data.crystal();
            // A sink is replaced only when the active state flips, so an attached sink stays the
            // same across runs.
            if (active && !timeline.predicting()) {
                timeline.sink((row, ticks) -> submit(data, row, ticks));
            } else if (!active && timeline.predicting()) {
                timeline.sink(null);
            }
        }
    }

    private void submit(PlayerData data, double[] summary, double[] ticks) {
        if (inFlight.putIfAbsent(data.uuid(), Boolean.TRUE) != null) {
            return; // one request per player at a time
        }

        Map<String, Double> named = new LinkedHashMap<>();
        // summary[i] is paired with COLUMNS by index, so summary needs at least COLUMNS.size()
        // entries.
        for (int i = 0; i < CrystalSchema.COLUMNS.size(); i++) {
            named.put(CrystalSchema.COLUMNS.get(i), summary[i]);
        }

        plugin.api().predictCrystal(data.uuid(), named, ticks, CrystalSchema.TICK_CHANNELS.size())
                .thenAccept(probability -> {
                    // A null or NaN probability returns early, leaving the buffer and checks
                    // untouched.
                    if (probability == null || Double.isNaN(probability)) {
                        return;
                    }
                    plugin.platform().onEntity(data.player(), () -> accept(data, probability));
                })
                .whenComplete((ignored, failure) -> inFlight.remove(data.uuid()));
    }

    /** Applies a fetched probability to the player's crystal buffer and acts on alerts. */
    private void accept(PlayerData data, double probability) {
        Player player = data.player();
        // These conditions are checked again here because the request finishes after it was sent.
        if (player == null || !player.isOnline() || plugin.bypass().isBypassed(player) || plugin.api().excluded(player)) {
            return;
        }
        CrystalTimeline timeline = data.crystal();
        timeline.applyProbability(probability, plugin.config().suspicion(), plugin.config().gain(), plugin.config().decay(),
                plugin.config().bufferLeak(), plugin.config().bufferMax(), plugin.config().bufferMaxStep());
        boolean alert = plugin.checks().onCrystalPrediction(data);
        // Both are needed: with punishAt 5 and buffer 4.8, an alert alone does not punish.
        if (alert && timeline.buffer() >= plugin.config().punishAt()) {
            plugin.punishments().handle(data);
        }
    }
}
