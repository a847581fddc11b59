package me.everyone.oculusai.npc;

/** Tunable NPC behavior flags. */
public record NpcOptions(double health, boolean stationary, boolean invulnerable) {

    /** Defaults: health -1, not stationary, invulnerable. */
    public static final NpcOptions DEFAULT = new NpcOptions(-1.0, false, true);
}
