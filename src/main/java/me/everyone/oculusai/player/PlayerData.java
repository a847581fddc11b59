package me.everyone.oculusai.player;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.detection.AimGeometry;
import me.everyone.oculusai.detection.AttackMoment;
import me.everyone.oculusai.detection.FeatureExtractor;
import me.everyone.oculusai.detection.FeatureSchemas;
import me.everyone.oculusai.detection.MedianWindow;
import me.everyone.oculusai.detection.RotationSample;
import me.everyone.oculusai.detection.SuspicionBuffer;
import me.everyone.oculusai.detection.crystal.CrystalTimeline;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Everything the analysis keeps about one online player: the rotation window the packets fill,
 * the attacks, the model's readings and the suspicion buffer, the aim dataset rows being
 * recorded, and the crystal timeline. Made on join, dropped on quit.
 *
 * <p>Packets, the detection loop and the model's answers reach it from different threads, so the
 * state is read and written under this object's lock.
 */
public final class PlayerData {

    /** How many recent attacks the crit timing reads. */
    private static final int ATTACK_HISTORY = 20;

    /** How many applied readings are kept for the recent-readings line and the menus. */
    private static final int READINGS = 20;

    /** How many clean-window scales the usual rotation scale is the median of. */
    private static final int SCALES = 9;

    /** A sample's "ticks since attack" stops here; it is also the value before any attack. */
    private static final int TICKS_CAP = 255;

    /** A turn smaller than this, in degrees, leaves the player idle. */
    private static final double TURN = 0.01;

    /**
     * A window's sensitivity sample is kept only when its turns sat this close to the grid, in
     * quanta; turns set by software sit about 0.25 off it.
     */
    private static final double GRID_FIT = 0.1;

    /** One applied model reading: the smoothed probability. */
    public record Reading(double probability) {
    }

    /**
     * The aim dataset rows recorded since recording began.
     *
     * @param names   the feature names of every row, in row order
     * @param rows    one row of feature values per recorded window
     * @param context per row, the model's raw probability and the buffer after it; NaN and NaN
     *                (sent as nulls) for a row the model never scored
     * @param ticks   per row, the window's ticks as {@code Detection.tickRow} writes them
     */
    public record Recorded(List<String> names, List<double[]> rows, List<double[]> context,
                           List<double[]> ticks) {
    }

    private final OculusAI plugin;
    private final Player player;
    private final UUID uuid;
    private final CrystalTimeline crystal = new CrystalTimeline();

    // ---- rotation window ----
    private final Deque<RotationSample> window = new ArrayDeque<>();
    private float lastYaw;
    private float lastPitch;
    private long lastSampleAt;
    private long lastTurnAt;
    private boolean teleportPending;
    private boolean swungPending;
    private int ticksSinceAttack = TICKS_CAP;
    private int airTicks;
    private boolean sprinting;

    // ---- attacks ----
    private boolean attackPending;
    private double pendingAimError = Double.NaN;
    private AttackMoment pendingMoment;
    private long lastAttackAt;
    private final Deque<AttackMoment> attacks = new ArrayDeque<>();

    // ---- readings ----
    private double probability = Double.NaN;
    private double rawProbability = Double.NaN;
    private double buffer;
    private long readingSequence;
    private int windowsAnalysed;
    private final Deque<Reading> readings = new ArrayDeque<>();
    private MedianWindow smoother;
    /** Smoothed values since the combat or the model began; warm until the median is full. */
    private int smoothed;
    private UUID aimCombatId;
    private long lastCombatWindowAt;
    private String aimModel;
    private final Running running = new Running();

    // ---- usual rotation scale ----
    private double sensitivityCandidate;
    private final Deque<Double> cleanScales = new ArrayDeque<>();

    // ---- aim dataset ----
    private boolean recording;
    private int recordedEpoch;
    private List<String> recordedNames = List.of();
    private final List<double[]> recordedRows = new ArrayList<>();
    private final List<double[]> recordedContext = new ArrayList<>();
    private final List<double[]> recordedTicks = new ArrayList<>();

    public PlayerData(OculusAI plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.uuid = player.getUniqueId();
        Location at = player.getLocation();
        // Starting from where the player looks, so the first sample is not a turn from 0/0.
        this.lastYaw = at.getYaw();
        this.lastPitch = at.getPitch();
        this.lastTurnAt = System.currentTimeMillis();
        this.smoother = new MedianWindow(plugin.config().checkAimSmoothWindows());
    }

    public Player player() {
        return player;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return player.getName();
    }

    /** The player's entity id, read live: it is the id the tracker and the packets use. */
    public int entityId() {
        return player.getEntityId();
    }

    public CrystalTimeline crystal() {
        return crystal;
    }

    // ---- packets ----------------------------------------------------------------------------

    public synchronized float lastYaw() {
        return lastYaw;
    }

    public synchronized float lastPitch() {
        return lastPitch;
    }

    /** A swing arrived; the next sample is an empty swing unless an attack arrives too. */
    public synchronized void noteEmptySwing() {
        swungPending = true;
    }

    /**
     * The ground state of a movement packet. Counts the ticks spent in the air, which the next
     * attack carries: a jump crit comes six or more ticks up, a hop crit one or two.
     */
    public synchronized void noteGround(boolean onGround) {
        airTicks = onGround ? 0 : Math.min(TICKS_CAP, airTicks + 1);
    }

    /** The sprint state of a movement packet, the latest the server knew. */
    public synchronized void noteSprint(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** The next sample follows a server teleport, so its rotation change is no turn. */
    public synchronized void markTeleport() {
        teleportPending = true;
    }

    /**
     * An attack that went through, marked on the next sample and kept in the attack history.
     *
     * @param aimError degrees between the last look and the target's centre, NaN when unknown
     */
    public synchronized void markAttack(double aimError, float fallDistance, boolean onGround,
                                        boolean sprinting, boolean critBlocked) {
        long now = System.currentTimeMillis();
        AttackMoment moment = new AttackMoment(now, fallDistance, onGround, sprinting,
                critBlocked, airTicks);
        attackPending = true;
        pendingAimError = aimError;
        pendingMoment = moment;
        lastAttackAt = now;
        attacks.addLast(moment);
        while (attacks.size() > ATTACK_HISTORY) attacks.pollFirst();
    }

    /**
     * Builds this tick's sample from the look, what was marked since the last sample and the aim
     * geometry, adds it to the window of {@code windowTicks} samples, and hands it to the crystal
     * timeline, whose frames are these samples.
     */
    public void addSample(float yaw, float pitch, int windowTicks, AimGeometry.TickAim aim,
                          boolean onGround, boolean sprinting) {
        RotationSample sample;
        synchronized (this) {
            long now = System.currentTimeMillis();
            // The first sample has no previous one; 50 ms is one tick.
            long sinceLast = lastSampleAt == 0 ? 50L : Math.max(0L, now - lastSampleAt);
            boolean attacked = attackPending;
            ticksSinceAttack = attacked ? 0 : Math.min(TICKS_CAP, ticksSinceAttack + 1);
            AimGeometry.TickAim geometry = aim == null ? AimGeometry.TickAim.NONE : aim;
            sample = new RotationSample(yaw, pitch, attacked, attacked ? pendingAimError : Double.NaN,
                    teleportPending, ticksSinceAttack, attacked ? pendingMoment : null,
                    geometry.centreAngle(), geometry.edgeAngle(), geometry.distance(),
                    geometry.targetId(), geometry.targetsNear(),
                    // A swing that came with an attack is the attack's own swing.
                    swungPending && !attacked, onGround, sprinting, geometry.speed(), sinceLast);

            window.addLast(sample);
            while (window.size() > Math.max(1, windowTicks)) window.pollFirst();

            // A teleport moves the camera without the player turning.
            if (!teleportPending && Math.abs(FeatureExtractor.wrapDegrees(yaw - lastYaw))
                    + Math.abs(pitch - lastPitch) > TURN) {
                lastTurnAt = now;
            }
            lastYaw = yaw;
            lastPitch = pitch;
            lastSampleAt = now;
            teleportPending = false;
            swungPending = false;
            attackPending = false;
            pendingAimError = Double.NaN;
            pendingMoment = null;
        }
        // Outside this lock: the timeline has its own, and its sink may start a request.
        crystal.onTick(sample);
    }

    /** The last n samples, oldest first, or null while fewer than n exist. */
    public synchronized List<RotationSample> snapshotWindow(int n) {
        if (n <= 0 || window.size() < n) return null;
        List<RotationSample> all = new ArrayList<>(window);
        return List.copyOf(all.subList(all.size() - n, all.size()));
    }

    /** Drops the window, so the next window starts from the next sample (after gliding, say). */
    public synchronized void clearWindow() {
        window.clear();
    }

    /** The recent attacks, oldest first. */
    public synchronized List<AttackMoment> attackHistory() {
        return List.copyOf(attacks);
    }

    /** Whether the player attacked within the last ms milliseconds. */
    public synchronized boolean inCombat(long ms) {
        return lastAttackAt > 0 && System.currentTimeMillis() - lastAttackAt <= ms;
    }

    /** Whether the player has not turned for ms milliseconds. */
    public synchronized boolean idle(long ms) {
        return System.currentTimeMillis() - lastTurnAt >= ms;
    }

    // ---- model readings ---------------------------------------------------------------------

    /** The last smoothed probability, NaN before the first. */
    public synchronized double probability() {
        return probability;
    }

    /** Keeps the model's unsmoothed answer for a window; every answered window counts. */
    public synchronized void rawProbability(double value) {
        rawProbability = value;
        windowsAnalysed++;
    }

    /** The probability /oai prob shows: the raw answer when asked for, else the smoothed one. */
    public synchronized double displayProbability(boolean raw) {
        return raw ? rawProbability : probability;
    }

    public synchronized double buffer() {
        return buffer;
    }

    /** Windows the model has answered for this player since they joined. */
    public synchronized int windowsAnalysed() {
        return windowsAnalysed;
    }

    /**
     * How many readings have been applied; moves on with each one, so a reader can tell a new
     * reading from the same one seen again, as CrystalTimeline's sequence does.
     */
    public synchronized long readingSequence() {
        return readingSequence;
    }

    /** The applied readings, oldest first, at most {@value #READINGS}. */
    public synchronized List<Reading> readings() {
        return List.copyOf(readings);
    }

    /**
     * The median of this answer and the ones before it, over {@code checks.aim.smooth-windows}
     * answers of this combat and model: 0.9 after 0.1 and 0.2 gives 0.2 over three, so one wild
     * window does not move the buffer alone.
     */
    public synchronized double smooth(double value) {
        int size = plugin.config().checkAimSmoothWindows();
        // A reload that changed the size starts the median over.
        if (smoother.size() != Math.max(1, size)) {
            smoother = new MedianWindow(size);
            smoothed = 0;
        }
        smoothed++;
        return smoother.add(value);
    }

    /**
     * Whether the median has not yet seen a full window of answers since the combat or the model
     * began. With three smooth windows the first two answers of a combat are observed only.
     */
    public synchronized boolean warmingAim() {
        return smoothed < smoother.size();
    }

    /** A smoothed value seen while warming: shown as the reading, not added to the buffer. */
    public synchronized void observeAimProbability(double smoothedValue) {
        probability = smoothedValue;
    }

    /** Applies a smoothed probability to the suspicion buffer and keeps it as a reading. */
    public synchronized void applyProbability(double value, double suspicion, double gain, double decay,
                                              double leak, double max, double maxStep) {
        probability = value;
        buffer = SuspicionBuffer.add(buffer, value, suspicion, gain, decay, leak, max, maxStep);
        readingSequence++;
        readings.addLast(new Reading(value));
        while (readings.size() > READINGS) readings.pollFirst();
    }

    /**
     * Clears the buffer and ends the aim combat, so a player idle after a fight starts the next
     * one from nothing and an answer still in flight for the old combat is dropped.
     */
    public synchronized void resetBuffer() {
        buffer = 0;
        probability = Double.NaN;
        aimCombatId = null;
        smoother.reset();
        smoothed = 0;
    }

    /** The id of the aim combat, null before the first window and after a reset. */
    public synchronized UUID aimCombatId() {
        return aimCombatId;
    }

    /**
     * The id of the combat a window belongs to. A new one starts, with a new median to warm, when
     * there is none or the last window was longer ago than the combat time: a window at 12:00:00
     * and the next at 12:00:05 with 2 s combat are two fights.
     */
    public synchronized UUID beginAimCombat() {
        long now = System.currentTimeMillis();
        if (aimCombatId == null || now - lastCombatWindowAt > plugin.config().combatMs()) {
            aimCombatId = UUID.randomUUID();
            smoother.reset();
            smoothed = 0;
        }
        lastCombatWindowAt = now;
        return aimCombatId;
    }

    /**
     * Notes the model that answered. True when it differs from the one before; the median then
     * starts over, since two models' numbers do not mix. The first model is no change.
     */
    public synchronized boolean useAimModel(String modelId) {
        if (modelId == null || modelId.equals(aimModel)) return false;
        boolean changed = aimModel != null;
        aimModel = modelId;
        if (changed) {
            smoother.reset();
            smoothed = 0;
        }
        return changed;
    }

    /** The running aggregates of the aim features over the recent windows. */
    public Running running() {
        return running;
    }

    // ---- usual rotation scale ---------------------------------------------------------------

    /**
     * A window's estimate of the player's mouse step, kept when its turns fit the grid.
     *
     * @param step  the window's quantum divided by the usual quanta it spans
     * @param error how far its turns sat off that grid, in quanta
     */
    public synchronized void sampleSensitivity(double step, double error) {
        if (Double.isFinite(step) && step > 0 && error <= GRID_FIT) sensitivityCandidate = step;
    }

    /**
     * A window the model scored below suspicion: its step (the sampled one when there is one,
     * else the window's scale) joins the player's usual scale.
     */
    public synchronized void recordScale(double scale) {
        double step = sensitivityCandidate > 0 ? sensitivityCandidate : scale;
        sensitivityCandidate = 0;
        if (!Double.isFinite(step) || step <= 0) return;
        cleanScales.addLast(step);
        while (cleanScales.size() > SCALES) cleanScales.pollFirst();
    }

    /**
     * The player's usual rotation quantum: the median of the clean windows' steps, 0 before any.
     * A median, so one window whose turns happened to be even counts (twice the step) does not
     * shift it.
     */
    public synchronized double baselineScale() {
        if (cleanScales.isEmpty()) return 0;
        double[] sorted = cleanScales.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        return sorted[sorted.length / 2];
    }

    // ---- aim dataset ------------------------------------------------------------------------

    public synchronized boolean recording() {
        return recording;
    }

    /**
     * Starts or stops recording. Rows already taken stay until {@link #drainRecorded()}; starting
     * anew moves the epoch on, so a late score for a window of the last session lands nowhere.
     * Starting while already recording changes nothing.
     */
    public synchronized void recording(boolean on) {
        if (on && !recording) recordedEpoch++;
        recording = on;
    }

    /** Changes whenever recording restarts or its rows are taken. */
    public synchronized int recordedEpoch() {
        return recordedEpoch;
    }

    /**
     * Records one window's features and ticks. Returns the row's index, or -1 when not recording
     * or when the names differ from the rows already recorded (a row must match its columns).
     */
    public synchronized int record(List<String> names, double[] values, double[] ticks) {
        if (!recording) return -1;
        if (recordedRows.isEmpty()) {
            recordedNames = List.copyOf(names);
        } else if (!recordedNames.equals(names)) {
            return -1;
        }
        recordedRows.add(values.clone());
        recordedTicks.add(ticks == null ? new double[0] : ticks.clone());
        recordedContext.add(new double[] {Double.NaN, Double.NaN});
        return recordedRows.size() - 1;
    }

    /** Windows recorded so far. */
    public synchronized int recordedCount() {
        return recordedRows.size();
    }

    /**
     * The model's answer for a recorded row, kept as its context. Ignored when recording has
     * restarted since the row was taken (the epoch moved on) or the row is unknown.
     */
    public synchronized void scoreRecorded(int epoch, int row, double probability, double buffer) {
        if (epoch != recordedEpoch || row < 0 || row >= recordedContext.size()) return;
        recordedContext.set(row, new double[] {probability, buffer});
    }

    /** Takes the recorded rows, leaving none. */
    public synchronized Recorded drainRecorded() {
        Recorded out = new Recorded(recordedNames, List.copyOf(recordedRows),
                List.copyOf(recordedContext), List.copyOf(recordedTicks));
        clearRecorded();
        return out;
    }

    private void clearRecorded() {
        recordedEpoch++;
        recordedNames = List.of();
        recordedRows.clear();
        recordedContext.clear();
        recordedTicks.clear();
    }

    // ---- death --------------------------------------------------------------------------------

    /**
     * Clears the window, the attacks, the buffer, the smoothing, the combat and the crystal
     * timeline. A respawned player starts elsewhere, so a window across the death would read the
     * respawn as a snap.
     */
    public void resetAfterDeath() {
        synchronized (this) {
            window.clear();
            attacks.clear();
            attackPending = false;
            pendingAimError = Double.NaN;
            pendingMoment = null;
            swungPending = false;
            lastAttackAt = 0;
            ticksSinceAttack = TICKS_CAP;
            airTicks = 0;
            resetBuffer();
        }
        crystal.reset();
        crystal.resetBuffer();
    }

    /**
     * Mean and spread of each aim feature over the last {@code analysis.running-horizon} windows,
     * so the model sees how a player aims across a fight, not one window alone. A horizon of 0
     * keeps nothing and adds no features.
     */
    public final class Running {

        private final Deque<double[]> windows = new ArrayDeque<>();

        private Running() {
        }

        /** One window's aim features, in {@link FeatureSchemas#AIM} order. */
        public synchronized void add(double[] values) {
            int horizon = plugin.config().runningHorizon();
            if (horizon <= 0) {
                windows.clear();
                return;
            }
            windows.addLast(values.clone());
            while (windows.size() > horizon) windows.pollFirst();
        }

        /**
         * For each aim feature, {@code <name>_run_mean} and {@code <name>_run_sd} over the kept
         * windows: yaw_speed at 2, 4 and 6 gives yaw_speed_run_mean 4 and yaw_speed_run_sd 1.63.
         * Empty with a horizon of 0.
         */
        public synchronized Map<String, Double> toMap() {
            Map<String, Double> out = new LinkedHashMap<>();
            if (plugin.config().runningHorizon() <= 0) return out;
            int count = windows.size();
            for (int i = 0; i < FeatureSchemas.AIM.length; i++) {
                double sum = 0, squares = 0;
                for (double[] w : windows) {
                    double v = i < w.length ? w[i] : 0;
                    sum += v;
                    squares += v * v;
                }
                double mean = count == 0 ? 0 : sum / count;
                double sd = count == 0 ? 0 : Math.sqrt(Math.max(0, squares / count - mean * mean));
                out.put(FeatureSchemas.AIM[i] + "_run_mean", mean);
                out.put(FeatureSchemas.AIM[i] + "_run_sd", sd);
            }
            return out;
        }
    }
}
