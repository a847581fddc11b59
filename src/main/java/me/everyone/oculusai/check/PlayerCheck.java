package me.everyone.oculusai.check;

import me.everyone.oculusai.player.PlayerData;

/**
 * A check that is tested against a player's data alone.
 */
public interface PlayerCheck extends Check {
    /**
     * Judged from the player's data alone; no attacker or target entity is passed.
     */
    CheckResult test(PlayerData data);
}
