package me.everyone.oculusai.detection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.core.TickLoop;
import me.everyone.oculusai.network.ApiClient;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.entity.Player;

/**
 * Turns a player's rotation window into a {@link FeatureVector} while they
 * are in combat and hands it to the API for a prediction.
 *
 * <p>The per-player work is scheduled on the player's own entity scheduler.
 */
public final class Detection implements Service {

    private final OculusAI plugin;
    /**
     * At most one prediction per player is outstanding. The marker is removed when the request
     * completes, whether it succeeds or fails.
     */
    private final Map<UUID, Boolean> inFlight = new ConcurrentHashMap<>();
    private TickLoop.Handle task;
    /** A runtime toggle; not persisted. */
    private volatile boolean mathEnabled = true;

    public Detection(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        // Twice per analysis window, but no more often than every 2 ticks.
        long period = Math.max(2, plugin.config().windowTicks() / 2);
        task = plugin.ticks().every(period, this::tick);
    }

    @Override
    public void disable() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        inFlight.clear();
    }

    /** Drops the in-flight marker of a player. */
    public void forget(UUID uuid) {
        inFlight.remove(uuid);
    }

    public boolean mathEnabled() {
        return mathEnabled;
    }

    /** Toggles the flag; returns the new state. */
    public boolean toggleMath() {
        mathEnabled = !mathEnabled;
        return mathEnabled;
    }

    private void tick() {
        if (!plugin.config().analysisEnabled()) return;
        for (PlayerData data : plugin.data().all()) {
            Player player = data.player();
            // Each player's work runs on that player's entity scheduler rather than on the loop
            // that called tick.
            plugin.platform().onEntity(player, () -> tickPlayer(data, player));
        }
    }

    private void tickPlayer(PlayerData data, Player player) {
        if (!player.isOnline()) return;
        // Once the player has been idle and out of combat long enough, clear
        // the aim buffer and its alerts.
        long quiet = plugin.config().checkAimResetAfterMs();
        // Only a player with an aim combat already begun is reset.
        if (plugin.config().checkAimResetAfterCombat() && data.aimCombatId() != null
                && data.idle(quiet) && !data.inCombat(quiet)) {
            data.resetBuffer();
            plugin.alerts().reset(data.uuid(), "aim");
        }
        // The idle reset above runs before these exits, so bypassed and excluded players are still
        // cleared.
        if (plugin.bypass().isBypassed(player)) return;
        if (plugin.api().excluded(player)) return;
        analyse(data);
    }

    /**
     * The channels every tick carries, in the order
     * {@link #tickRow(RotationSample, double[], int)} writes them.
     */
    public static final List<String> TICK_CHANNELS =
            List.of("yaw", "pitch", "attacked", "aim_error", "ticks_since_attack", "teleport",
                    "target_angle", "target_edge_angle", "target_distance", "target_id", "targets_near",
                    "swung_empty", "on_ground", "sprinting", "speed", "since_last_ms");

    /** The value written for a channel that has no finite value on a tick. */
    public static final double NO_VALUE = -1.0;

    /** NaN and infinity are written as {@link #NO_VALUE}. */
    private static double finite(double v) {
        return Double.isFinite(v) ? v : NO_VALUE;
    }

    /** The window, tick by tick — {@code tick * channels + channel}. */
    private static double[] ticksOf(List<RotationSample> window) {
        int channels = TICK_CHANNELS.size();
        // 40 ticks of 16 channels makes 640 values. Tick 2, channel 3 is at index 35.
        double[] out = new double[window.size() * channels];
        for (int i = 0; i < window.size(); i++) {
            tickRow(window.get(i), out, i * channels);
        }
        return out;
    }

    /**
     * One tick written into {@code out} at {@code offset}, in the channel order
     * of {@link #TICK_CHANNELS}.
     */
    public static void tickRow(RotationSample s, double[] out, int offset) {
        // The write order must match TICK_CHANNELS exactly. A new channel needs an entry in both,
        // or every later value lands under the wrong name.
        int k = offset;
        out[k++] = s.yaw();
        out[k++] = s.pitch();
        out[k++] = s.attacked() ? 1.0 : 0.0;
        out[k++] = finite(s.aimError());
        out[k++] = s.ticksSinceAttack();
        out[k++] = s.teleport() ? 1.0 : 0.0;
        out[k++] = finite(s.targetAngle());
        out[k++] = finite(s.targetEdgeAngle());
        out[k++] = finite(s.targetDistance());
        out[k++] = s.targetId();
        out[k++] = s.targetsNear();
        out[k++] = s.swungEmpty() ? 1.0 : 0.0;
        out[k++] = s.onGround() ? 1.0 : 0.0;
        out[k++] = s.sprinting() ? 1.0 : 0.0;
        out[k++] = finite(s.speed());
        // The last write does not advance k, so exactly TICK_CHANNELS.size() slots are filled from
        // offset.
        out[k] = s.sinceLastMs();
    }

    private void analyse(PlayerData data) {
        List<RotationSample> window = data.snapshotWindow(plugin.config().windowTicks());
        if (window == null) return;

        if (!data.inCombat(plugin.config().combatMs())) {
            return;
        }

        // Count attacks and sum the absolute yaw change across the window.
        int attacks = 0;
        double totalRotation = 0.0;
        for (int i = 0; i < window.size(); i++) {
            if (window.get(i).attacked()) attacks++;
            if (i > 0) {
                totalRotation += Math.abs(FeatureExtractor.wrapDegrees(
                        window.get(i).yaw() - window.get(i - 1).yaw()));
            }
        }
        if (attacks < plugin.config().minAttacks()) return;

        // The scale is read from this window for sensitivity sampling. Extraction uses the stored
        // baseline instead.
        double scale = FeatureExtractor.scaleOf(window);
        FeatureVector vector = FeatureExtractor.extract(window, data.baselineScale());
        if (vector == null) return;

        Map<String, Double> features = new LinkedHashMap<>(vector.toMap());
        // features keeps insertion order. The recorded names and the values from toArray are taken
        // from this same map, so they stay aligned.
        features.putAll(CritTiming.of(data.attackHistory()).toMap(FeatureExtractor.critRate(window)));
        // The running aggregates are fed before the rotation gates below.
        data.running().add(aimValues(vector));
        // The running aggregates are fed even for windows that the gates below then reject.
        features.putAll(data.running().toMap());

        if (totalRotation < plugin.config().minRotation()) return;

        // Rotation around attack ticks only.
        if (attackLinkedRotation(window) < plugin.config().minAttackRotation()) return;

        if (vector.quantaPerStep() > 0) {
            data.sampleSensitivity(scale / vector.quantaPerStep(), vector.quantumError());
        }

        // The epoch is taken before the request, so scoreRecorded can match a late answer to this
        // recording. row is -1 when nothing was recorded.
        final int epoch = data.recordedEpoch();
        final double[] ticks = ticksOf(window);
        final int row = data.recording()
                ? data.record(new ArrayList<>(features.keySet()), toArray(features), ticks) : -1;

        if (!plugin.api().reachable()) return;
        // If a prediction is already pending for this player, the window is skipped rather than
        // queued.
        if (inFlight.putIfAbsent(data.uuid(), Boolean.TRUE) != null) return;

        boolean wantsTicks = plugin.api().predictWantsTicks() || plugin.testServer().arenaWantsTicks(data.uuid());
        // This combat id is compared again when the answer arrives. A newer combat makes the
        // answer stale.
        UUID combatId = data.beginAimCombat();
        plugin.api().predict(data.uuid(), combatId, features,
                wantsTicks ? ticks : null, wantsTicks ? TICK_CHANNELS.size() : 0).thenAccept(p -> {
            // A missing or NaN answer leaves the buffer and history untouched.
            if (p == null || Double.isNaN(p.probability())) return;
            double probability = p.probability();
            // The future may complete off the player's scheduler, so player state is touched only
            // back on it.
            plugin.platform().onEntity(data.player(), () -> {
                // Answers for an older combat or a departed player are dropped.
                if (!combatId.equals(data.aimCombatId()) || !data.player().isOnline()) return;
                if (!plugin.api().acceptsModel(data.uuid(), p.modelId())) {
                    return;
                }
                // A different model scores a different number, so earlier aim
                // alerts are cleared when the model changes.
                if (data.useAimModel(p.modelId())) plugin.alerts().reset(data.uuid(), "aim");
                data.rawProbability(probability);
                double smoothed = data.smooth(probability);
                if (data.warmingAim()) {
                    // While warming up the value is observed but not applied.
                    data.observeAimProbability(smoothed);
                    data.scoreRecorded(epoch, row, probability, data.buffer());
                    return;
                }
                // The raw probability gates recordScale, while accept is given the smoothed value.
                if (probability < plugin.config().suspicion()) {
                    data.recordScale(scale);
                }
                accept(data, smoothed);
                data.scoreRecorded(epoch, row, probability, data.buffer());
            });
        }).whenComplete((r, ex) -> inFlight.remove(data.uuid()));
    }

    /**
     * The rotation made around attacks: the yaw/pitch step of every tick pair
     * where the earlier tick, the later tick or the tick after that attacked,
     * summed.
     */
    static double attackLinkedRotation(List<RotationSample> window) {
        double total = 0.0;
        for (int i = 1; i < window.size(); i++) {
            RotationSample a = window.get(i - 1);
            RotationSample b = window.get(i);
            // With an attack on tick 5, the pairs (3,4), (4,5) and (5,6) are counted.
            boolean nearAttack = a.attacked() || b.attacked()
                    || (i + 1 < window.size() && window.get(i + 1).attacked());
            if (nearAttack) {
                double dyaw = Math.abs(FeatureExtractor.wrapDegrees(b.yaw() - a.yaw()));
                // Pitch is not wrapped, only yaw.
                double dpitch = Math.abs(b.pitch() - a.pitch());
                total += Math.hypot(dyaw, dpitch);
            }
        }
        return total;
    }

    private void accept(PlayerData data, double smoothed) {
        data.applyProbability(smoothed, plugin.config().suspicion(), plugin.config().gain(),
                plugin.config().decay(), plugin.config().bufferLeak(),
                plugin.config().bufferMax(), plugin.config().bufferMaxStep());
        plugin.history().record(data);
        plugin.journal().record(data);
        boolean confirmed = plugin.checks().onPrediction(data);
        // Punishment needs both the checks to confirm and the buffer to reach punishAt.
        if (confirmed && data.buffer() >= plugin.config().punishAt()) {
            plugin.punishments().handle(data);
        }
    }

    private double[] aimValues(FeatureVector v) {
        Map<String, Double> map = v.toMap();
        double[] out = new double[FeatureSchemas.AIM.length];
        for (int i = 0; i < out.length; i++) {
            Double value = map.get(FeatureSchemas.AIM[i]);
            // A feature missing from the vector is written as 0, so the array always has the AIM
            // schema's length and order.
            out[i] = value == null ? 0 : value;
        }
        return out;
    }

    private double[] toArray(Map<String, Double> features) {
        double[] out = new double[features.size()];
        int i = 0;
        for (double v : features.values()) out[i++] = v;
        return out;
    }
}
