package me.everyone.oculusai.storage.replay;

import java.util.List;

/**
 * One tick of a suspect's replay, flattened: where they were and how suspicious, who surrounded
 * them, and whatever they hit during that tick.
 *
 * <p>Actors are bare coordinates with no velocity — the viewer can read direction from where they
 * are over time.
 */
public record ReplayFrame(
        int tick,
        double x, double y, double z, float yaw, float pitch,
        int flags,
        double probability,
        double buffer,
        List<Actor> actors,
        List<Hit> hits) {

    /** Suspect state bits. */
    public static final int FLAG_SPRINTING = 1;
    /**
     * Each flag is its own bit, so flags combine with OR. A sprinting player on the ground carries
     * 1 | 4 = 5.
     */
    public static final int FLAG_SNEAKING = 2;
    public static final int FLAG_ON_GROUND = 4;
    /**
     * ReplayRecorder sets this for any liquid block at the player's feet, lava included.
     */
    public static final int FLAG_IN_LIQUID = 8;

    /** A nearby entity at this tick: just enough to be drawn and told apart. */
    public record Actor(int id, int type, double x, double y, double z, float yaw, float pitch, double health) {}

    /** A hit landed or taken by the suspect during this tick. */
    public record Hit(int attacker, int victim, boolean crit, double damage) {}
}
