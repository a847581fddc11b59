package me.everyone.oculusai.detection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * When in their jumps a player lands criticals, and how evenly their attacks are spaced, read from
 * their recent attack history. A jump crit comes after the jump's peak, six or more ticks off the
 * ground; a client that fakes crits with tiny hops lands them one or two ticks up, a few hundredths
 * of a block into the fall.
 */
public final class CritTiming {

    /** Gaps longer than this are a new exchange, not the rhythm of one. */
    private static final long MAX_GAP_MS = 2000;

    /** A crit with less fall than this came from a hop, not a jump (a jump falls 1.25 blocks). */
    private static final double LOW_FALL = 0.2;

    private static final double NONE = -1.0;

    private final double critShare;
    private final double critAirTicks;
    private final double critLowFall;
    private final double intervalMs;
    private final double intervalCv;

    private CritTiming(double critShare, double critAirTicks, double critLowFall, double intervalMs,
                       double intervalCv) {
        this.critShare = critShare;
        this.critAirTicks = critAirTicks;
        this.critLowFall = critLowFall;
        this.intervalMs = intervalMs;
        this.intervalCv = intervalCv;
    }

    /** The timing of a history of attacks, oldest first. An empty history reads as no crits. */
    public static CritTiming of(List<AttackMoment> history) {
        int crits = 0, lowFall = 0;
        double airSum = 0;
        for (AttackMoment attack : history) {
            if (!attack.crit()) continue;
            crits++;
            airSum += attack.airTicks();
            if (attack.fallDistance() < LOW_FALL) lowFall++;
        }

        double gapSum = 0, gapSquares = 0;
        int gaps = 0;
        for (int i = 1; i < history.size(); i++) {
            long gap = history.get(i).at() - history.get(i - 1).at();
            if (gap <= 0 || gap > MAX_GAP_MS) continue;
            gapSum += gap;
            gapSquares += (double) gap * gap;
            gaps++;
        }
        double gapMean = gaps == 0 ? NONE : gapSum / gaps;
        double cv = NONE;
        if (gaps >= 2 && gapMean > 0) {
            double variance = Math.max(0, gapSquares / gaps - gapMean * gapMean);
            cv = Math.sqrt(variance) / gapMean;
        }
        return new CritTiming(
                history.isEmpty() ? 0 : (double) crits / history.size(),
                crits == 0 ? NONE : airSum / crits,
                crits == 0 ? 0 : (double) lowFall / crits,
                gapMean, cv);
    }

    /**
     * The crit-timing features, in a fixed order.
     *
     * @param critRate the window's own share of crit attacks, from
     *                 {@link FeatureExtractor#critRate(List)}
     */
    public Map<String, Double> toMap(double critRate) {
        Map<String, Double> out = new LinkedHashMap<>();
        // crit_rate: share of the window's attack ticks that were criticals.
        out.put("crit_rate", critRate);
        // crit_share: share of the recent attack history that were criticals.
        out.put("crit_share", critShare);
        // crit_air_ticks: mean ticks off the ground at a crit; -1 without crits.
        out.put("crit_air_ticks", critAirTicks);
        // crit_low_fall: share of crits that came under 0.2 blocks into a fall.
        out.put("crit_low_fall", critLowFall);
        // attack_interval_ms: mean time between attacks of one exchange; -1 with fewer than two.
        out.put("attack_interval_ms", intervalMs);
        // attack_interval_cv: spread of those gaps over their mean. A hand clicking varies by a
        // third or more; 0.05 is a metronome. -1 with fewer than three attacks.
        out.put("attack_interval_cv", intervalCv);
        return out;
    }
}
