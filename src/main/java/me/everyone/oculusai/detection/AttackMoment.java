package me.everyone.oculusai.detection;

/**
 * The state a player attacked in, recorded when the attack packet arrives and carried on the
 * sample of that tick and in the player's attack history.
 *
 * @param at           when the attack arrived, in epoch milliseconds
 * @param fallDistance blocks fallen since the player last stood on the ground
 * @param onGround     whether the player stood on the ground
 * @param sprinting    whether the player was sprinting
 * @param critBlocked  whether riding, water or blindness ruled a critical out
 * @param airTicks     movement ticks the player had spent off the ground, 0 on the ground
 */
public record AttackMoment(long at, float fallDistance, boolean onGround,
                           boolean sprinting, boolean critBlocked, int airTicks) {

    /**
     * The vanilla critical: falling, off the ground, not sprinting and nothing ruling it out. A
     * jump hit 0.4 blocks into the fall without sprint is one; the same hit while sprinting is not.
     */
    public boolean crit() {
        return fallDistance > 0.0F && !onGround && !sprinting && !critBlocked;
    }
}
