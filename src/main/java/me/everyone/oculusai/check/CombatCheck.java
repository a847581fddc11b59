package me.everyone.oculusai.check;

import me.everyone.oculusai.player.PlayerData;

import org.bukkit.entity.Player;

/**
 * A deterministic check run against one attack. Combat checks run in the order they are
 * registered.
 */
public interface CombatCheck extends Check {

    CheckResult test(Player attacker, PlayerData data, int targetEntityId);

    /**
     * On Folia, a check returning true is deferred to the attacker's thread, so it can alert but
     * never cancel.
     */
    default boolean readsBlocks() {
        return false;
    }
}
