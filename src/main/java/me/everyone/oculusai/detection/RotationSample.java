package me.everyone.oculusai.detection;

/**
 * One tick of a player's rotation, with the attack, motion and aim geometry
 * recorded for it.
 */
public record RotationSample(
        float yaw,
        float pitch,
        boolean attacked,
        double aimError,
        boolean teleport,
        /** Ticks since the last attack. */
        int ticksSinceAttack,
        /** The attack-tick decoration, or null. */
        AttackMoment moment,
        double targetAngle,
        double targetEdgeAngle,
        double targetDistance,
        int targetId,
        int targetsNear,
        boolean swungEmpty,
        boolean onGround,
        boolean sprinting,
        double speed,
        long sinceLastMs) {

    /** A sample with no teleport, no recent attack, no decoration and no aim geometry. */
    public RotationSample(float yaw, float pitch, boolean attacked, double aimError) {
        // The shorter forms all end in the seven-argument form, so the no-geometry defaults are
        // set in one place.
        this(yaw, pitch, attacked, aimError, false, 255, null);
    }

    /** A sample with an attack decoration but no teleport, recent attack or aim geometry. */
    public RotationSample(float yaw, float pitch, boolean attacked, double aimError, AttackMoment moment) {
        this(yaw, pitch, attacked, aimError, false, 255, moment);
    }

    /**
     * A sample without aim geometry: the target fields are NaN or empty, the
     * player is on the ground, not sprinting, not moving, and 50 ms passed
     * since the last tick.
     */
    public RotationSample(float yaw, float pitch, boolean attacked, double aimError,
                          boolean teleport, int ticksSinceAttack, AttackMoment moment) {
        // targetId -1 and targetsNear 0 match what AimGeometry reports with no target. tickRow
        // writes the NaN fields as NO_VALUE.
        this(yaw, pitch, attacked, aimError, teleport, ticksSinceAttack, moment,
                Double.NaN, Double.NaN, Double.NaN,
                -1, 0, false, true, false, 0.0, 50L);
    }

    /** The attack-tick decoration is present and called a crit. */
    public boolean crit() {
        // A null moment is never a crit.
        return moment != null && moment.crit();
    }
}
