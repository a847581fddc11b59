package me.everyone.oculusai.detection;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the aim features out of a window of rotation samples. Stateless: the window and the
 * player's usual rotation quantum are all it needs.
 *
 * <p>A "step" is the rotation between two consecutive samples, yaw wrapped, in degrees. A pair
 * whose later sample is marked as a teleport is not a step: the server moved the camera, not the
 * player.
 */
public final class FeatureExtractor {

    /** Fewer samples than this are not a window worth reading. */
    private static final int MIN_SAMPLES = 3;

    /** Below this a step counts as no turn at all; float noise on a still mouse is about 1e-5. */
    private static final double STILL = 0.01;

    /** Steps smaller than this are left out of the grid reading, being noise rather than counts. */
    private static final double MIN_STEP = 0.001;

    /**
     * The grid search stops at this remainder. The smallest vanilla step, at sensitivity 0, is
     * 0.2^3 * 8 * 0.15 = 0.0096 degrees, so a grid finer than {@link #MIN_QUANTUM} is no grid.
     */
    private static final double GRID_TOLERANCE = 0.002;
    private static final double MIN_QUANTUM = 0.005;

    /** Pitch at the clamp breaks the grid: the last count is cut short at 90. */
    private static final double PITCH_CLAMP = 89.9;

    /** Feature value when a window has nothing to measure it on, as in Detection.NO_VALUE. */
    private static final double NONE = -1.0;

    private FeatureExtractor() {
    }

    /**
     * The aim features of a window, or null when it holds fewer than three samples or fewer than
     * two real steps (a window of teleports, say).
     *
     * @param baselineScale the player's usual rotation quantum; 0 or less when not known yet, and
     *                      the window's own quantum is used instead
     */
    public static FeatureVector extract(List<RotationSample> window, double baselineScale) {
        if (window == null || window.size() < MIN_SAMPLES) return null;

        List<Double> steps = new ArrayList<>();
        List<Double> yawSteps = new ArrayList<>();
        double yawSum = 0, pitchSum = 0, stepMax = 0;
        int still = 0;
        // stepAt[i] belongs to the pair ending at sample i, NaN where there is no step.
        double[] stepAt = new double[window.size()];
        stepAt[0] = Double.NaN;
        for (int i = 1; i < window.size(); i++) {
            RotationSample a = window.get(i - 1);
            RotationSample b = window.get(i);
            if (b.teleport()) {
                stepAt[i] = Double.NaN;
                continue;
            }
            double dyaw = wrapDegrees(b.yaw() - a.yaw());
            double dpitch = b.pitch() - a.pitch();
            double step = Math.hypot(dyaw, dpitch);
            stepAt[i] = step;
            steps.add(step);
            yawSteps.add(dyaw);
            yawSum += Math.abs(dyaw);
            pitchSum += Math.abs(dpitch);
            stepMax = Math.max(stepMax, step);
            if (step < STILL) still++;
        }
        if (steps.size() < 2) return null;
        int n = steps.size();
        double stepMean = (yawSum + pitchSum) > 0 ? mean(steps) : 0;

        // The change of step from one tick to the next: a hand speeds up and slows down over a
        // few ticks, a snap goes from 0 to 40 degrees and back in one.
        double accel = 0;
        int accelPairs = 0;
        for (int i = 1; i < window.size(); i++) {
            if (Double.isNaN(stepAt[i]) || Double.isNaN(stepAt[i - 1])) continue;
            accel += Math.abs(stepAt[i] - stepAt[i - 1]);
            accelPairs++;
        }

        // Sign changes between consecutive real yaw turns: a shaking, correcting aim reverses
        // often. Turns of 5, 3, -2, 4 make two reversals out of three pairs.
        int reversals = 0, turnPairs = 0;
        double previous = 0;
        for (double dyaw : yawSteps) {
            if (Math.abs(dyaw) < STILL) continue;
            if (previous != 0) {
                turnPairs++;
                if (Math.signum(dyaw) != Math.signum(previous)) reversals++;
            }
            previous = dyaw;
        }

        // Attack ticks: the aim error and edge angle on them, and the steps just into and out of
        // them.
        double aimErrorSum = 0, edgeSum = 0, preSum = 0, postSum = 0;
        int aimErrors = 0, edges = 0, pres = 0, posts = 0, attacks = 0, emptySwings = 0;
        double angleSum = 0, distanceSum = 0, speedSum = 0;
        int withTarget = 0, onTarget = 0, angles = 0, distances = 0;
        for (int i = 0; i < window.size(); i++) {
            RotationSample s = window.get(i);
            speedSum += Double.isFinite(s.speed()) ? s.speed() : 0;
            if (s.swungEmpty()) emptySwings++;
            if (Double.isFinite(s.targetEdgeAngle())) {
                withTarget++;
                if (s.targetEdgeAngle() <= 0) onTarget++;
            }
            if (Double.isFinite(s.targetAngle())) {
                angleSum += s.targetAngle();
                angles++;
            }
            if (Double.isFinite(s.targetDistance())) {
                distanceSum += s.targetDistance();
                distances++;
            }
            if (!s.attacked()) continue;
            attacks++;
            if (Double.isFinite(s.aimError())) {
                aimErrorSum += s.aimError();
                aimErrors++;
            }
            if (Double.isFinite(s.targetEdgeAngle())) {
                edgeSum += s.targetEdgeAngle();
                edges++;
            }
            // The attack packet arrives between two movement packets, so the turn that aimed it
            // is the one into its sample or the one before: whichever is larger.
            double into = Double.isNaN(stepAt[i]) ? Double.NaN : stepAt[i];
            double before = i > 0 && !Double.isNaN(stepAt[i - 1]) ? stepAt[i - 1] : Double.NaN;
            if (!Double.isNaN(into) || !Double.isNaN(before)) {
                preSum += Double.isNaN(into) ? before : Double.isNaN(before) ? into : Math.max(into, before);
                pres++;
            }
            if (i + 1 < window.size() && !Double.isNaN(stepAt[i + 1])) {
                postSum += stepAt[i + 1];
                posts++;
            }
        }

        double scale = scaleOf(window);
        double reference = baselineScale > 0 ? baselineScale : scale;
        double quantumError = gridError(window, reference);
        // The window's quantum in the reference's quanta: 0.30 against 0.15 is 2. Without a
        // baseline the reference is the window's own quantum, so it is 1.
        double quantaPerStep = scale <= 0 || reference <= 0 ? 0 : Math.max(1, Math.round(scale / reference));

        double[] values = new double[FeatureSchemas.AIM.length];
        int k = 0;
        // yaw_speed: mean horizontal turn per tick, degrees.
        values[k++] = yawSum / n;
        // pitch_speed: mean vertical turn per tick, degrees.
        values[k++] = pitchSum / n;
        // step_max: the largest single-tick turn, the size of the sharpest snap.
        values[k++] = stepMax;
        // snap_ratio: the largest turn over the mean turn. Steady turning of 3 a tick gives about
        // 1; standing still then one 30-degree flick in 19 ticks gives 19.
        values[k++] = stepMean > 0 ? stepMax / stepMean : 0;
        // accel_mean: mean change of turn size between consecutive ticks.
        values[k++] = accelPairs == 0 ? 0 : accel / accelPairs;
        // reversal_ratio: share of consecutive yaw turns that changed direction.
        values[k++] = turnPairs == 0 ? 0 : (double) reversals / turnPairs;
        // still_ratio: share of ticks without any turn; a locked aim holds perfectly still.
        values[k++] = (double) still / n;
        // quantum_error: how far turns sat off the player's mouse grid, in quanta (0 on grid,
        // about 0.25 for rotations set by software rather than by mouse counts).
        values[k++] = quantumError;
        // attack_aim_error: mean degrees between the look and the target's centre on attack
        // ticks; -1 when no attack carried one.
        values[k++] = aimErrors == 0 ? NONE : aimErrorSum / aimErrors;
        // attack_edge_angle: mean degrees from the look to the target's hitbox edge on attack
        // ticks, 0 when every hit was aimed inside the box; -1 without a target.
        values[k++] = edges == 0 ? NONE : edgeSum / edges;
        // on_target_ratio: share of ticks with a target in range whose hitbox was under the
        // crosshair.
        values[k++] = withTarget == 0 ? 0 : (double) onTarget / withTarget;
        // target_angle: mean degrees from the look to the nearest target's centre; -1 when no
        // target was in range.
        values[k++] = angles == 0 ? NONE : angleSum / angles;
        // pre_attack_step: mean turn that aimed each attack, the flick onto the target: the
        // larger of the turns into the attack's sample and into the sample before it.
        values[k++] = pres == 0 ? 0 : preSum / pres;
        // post_attack_step: mean turn on the tick after an attack.
        values[k++] = posts == 0 ? 0 : postSum / posts;
        // attack_rate: attacks per second over the window, at 20 ticks a second.
        values[k++] = attacks / (window.size() / 20.0);
        // empty_swing_ratio: swings without an attack among all swings and attacks; a hand misses
        // now and then, an aim that cannot miss never does.
        values[k++] = attacks + emptySwings == 0 ? 0 : (double) emptySwings / (attacks + emptySwings);
        // target_distance: mean blocks to the nearest target; -1 when none was in range.
        values[k++] = distances == 0 ? NONE : distanceSum / distances;
        // speed: the player's mean horizontal speed, blocks a tick (50 ms).
        values[k] = speedSum / window.size();
        return new FeatureVector(values, quantaPerStep, quantumError);
    }

    /**
     * The window's rotation quantum: the largest step that every yaw and pitch change is a whole
     * multiple of, within a small tolerance. Vanilla turns the camera by mouse counts times one
     * sensitivity-made step, so changes of 0.45, 0.30 and 1.05 give 0.15. 0 when the window has
     * no turns or they share no step coarser than {@link #MIN_QUANTUM}.
     */
    public static double scaleOf(List<RotationSample> window) {
        if (window == null) return 0;
        double grid = 0;
        for (double change : changes(window)) {
            grid = grid == 0 ? change : gcd(grid, change);
            // Once the common step has collapsed below any mouse step, there is no grid.
            if (grid < MIN_QUANTUM) return 0;
        }
        return grid;
    }

    /**
     * Wraps an angle into [-180, 180): 350 gives -10, -190 gives 170, 180 gives -180.
     */
    public static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) wrapped -= 360.0;
        if (wrapped < -180.0) wrapped += 360.0;
        return wrapped;
    }

    /**
     * The share of attack ticks in the window that were criticals; 0 without attacks. Three
     * attacks, one of them a crit, give 0.33.
     */
    public static double critRate(List<RotationSample> window) {
        if (window == null) return 0;
        int attacks = 0, crits = 0;
        for (RotationSample s : window) {
            if (!s.attacked()) continue;
            attacks++;
            if (s.crit()) crits++;
        }
        return attacks == 0 ? 0 : (double) crits / attacks;
    }

    /** The absolute yaw and pitch changes that can carry the grid. */
    private static List<Double> changes(List<RotationSample> window) {
        List<Double> out = new ArrayList<>();
        for (int i = 1; i < window.size(); i++) {
            RotationSample a = window.get(i - 1);
            RotationSample b = window.get(i);
            if (b.teleport()) continue;
            double dyaw = Math.abs(wrapDegrees(b.yaw() - a.yaw()));
            if (dyaw > MIN_STEP) out.add(dyaw);
            // A pitch pinned at the clamp moved less than the counts asked for.
            if (Math.abs(a.pitch()) < PITCH_CLAMP && Math.abs(b.pitch()) < PITCH_CLAMP) {
                double dpitch = Math.abs(b.pitch() - a.pitch());
                if (dpitch > MIN_STEP) out.add(dpitch);
            }
        }
        return out;
    }

    /** Mean distance of the changes from the nearest multiple of the quantum, in quanta. */
    private static double gridError(List<RotationSample> window, double quantum) {
        List<Double> changes = changes(window);
        if (changes.isEmpty()) return 0;
        // Turns that share no grid at all are as far off one as turns can be.
        if (quantum <= 0) return 0.5;
        double sum = 0;
        for (double change : changes) {
            double counts = change / quantum;
            sum += Math.abs(counts - Math.rint(counts));
        }
        return sum / changes.size();
    }

    /**
     * Euclid's algorithm on real numbers, stopping at a remainder within the tolerance. A
     * remainder just short of the divisor (0.2999 of 0.3) is float noise on a whole multiple, and
     * the next round turns it into a tiny one.
     */
    private static double gcd(double a, double b) {
        double x = Math.max(a, b), y = Math.min(a, b);
        while (y > GRID_TOLERANCE) {
            double r = x % y;
            if (y - r <= GRID_TOLERANCE) r = 0;
            x = y;
            y = r;
        }
        return x;
    }

    private static double mean(List<Double> values) {
        double sum = 0;
        for (double v : values) sum += v;
        return values.isEmpty() ? 0 : sum / values.size();
    }
}
