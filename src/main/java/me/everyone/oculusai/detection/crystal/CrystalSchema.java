package me.everyone.oculusai.detection.crystal;

import java.util.ArrayList;
import java.util.List;

import me.everyone.oculusai.detection.Detection;

/**
 * Channel layout and summary columns of the crystal schema.
 */
public final class CrystalSchema {

    /** Crystal schema version. */
    public static final int VERSION = 8;

    /** Ticks of history before the crystal action. */
    public static final int PRE = 20;
    /** Ticks of history after the crystal action. */
    public static final int POST = 10;
    /** Total window length (PRE + POST). */
    public static final int WINDOW = PRE + POST;

    /**
     * Per-tick flags plus target angle / distance columns. A value of `-1.0`
     * in the angle and distance channels means no value for that tick.
     * `blast_angle` / `blast_distance` are the nearest crystal or armed
     * respawn anchor.
     */
    public static final List<String> CRYSTAL_CHANNELS = List.of(
            "crystal_placed",
            "crystal_broken",
            "crystal_angle",
            "crystal_distance",
            "ticks_since_place",
            "ticks_since_break",
            "slot_switched",
            "damage_dealt",
            "damage_taken",
            "totem_popped",
            "blast_angle",
            "blast_distance",
            "anchor_placed",
            "anchor_charged",
            "anchor_exploded",
            "unseen_hit"
    );

    /**
     * The full per-tick channel order: core channels from
     * {@link Detection#TICK_CHANNELS} followed by the crystal-specific extras.
     */
    public static final List<String> TICK_CHANNELS = channels();

    /**
     * Summary column names for the windowed feature snapshot. Negative
     * sentinel values mean "never happened in window" for the `*_min`,
     * `*_max` and `*_mean` columns.
     */
    public static final List<String> COLUMNS = List.of(
            "crystal_places",        // 0  count of crystal_placed=1 ticks in window
            "crystal_breaks",        // 1  count of crystal_broken=1 ticks
            "place_to_break_min",    // 2  min ticks between a place and a later break
            "place_angle_max",       // 3  max aim offset at place time
            "break_angle_max",       // 4  max aim offset at break time
            "slot_switches",         // 5  count of slot_switched=1 ticks
            "damage_dealt",          // 6  total damage_dealt over the window
            "damage_taken",          // 7  total damage_taken over the window
            "totem_pops",            // 8  count of totem_popped=1 ticks
            "anchor_charges",        // 9  count of anchor charge ticks
            "anchor_explosions",     // 10 count of anchor_exploded=1 ticks
            "blast_angle_mean",      // 11 mean of blast_angle, excluding no-target ticks
            "unseen_hits"            // 12 count of unseen_hit=1 ticks
    );

    /**
     * TICK_CHANNELS is built from CRYSTAL_CHANNELS during static initialisation, so it must stay
     * declared after that list. Otherwise addAll would see null. The order is core channels first,
     * then crystal extras. CrystalTimeline writes crystal channel k at offset core size plus k, so
     * reordering CRYSTAL_CHANNELS also requires reordering its frame writes and summary indices.
     */
    private static List<String> channels() {
        List<String> all = new ArrayList<>(Detection.TICK_CHANNELS);
        all.addAll(CRYSTAL_CHANNELS);
        // The result is immutable, so callers cannot change the channel layout.
        return List.copyOf(all);
    }

    private CrystalSchema() {
    }
}
