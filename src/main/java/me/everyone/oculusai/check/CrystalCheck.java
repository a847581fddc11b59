/*
 * Fails a player when the crystal buffer kept in their data has reached the configured alert
 * level, unless the check is switched off in the config (it is on by default).
 */
package me.everyone.oculusai.check;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.player.PlayerData;

public final class CrystalCheck implements PlayerCheck {
    private final OculusAI plugin;

    public CrystalCheck(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public String id() {
        return "crystal";
    }

    @Override
    public CheckResult test(PlayerData data) {
        if (!plugin.getConfig().getBoolean(enabledPath(), true)) {
            return CheckResult.pass();
        }
        // Any buffer below alertAt passes, so a buffer exactly equal to the alert level already
        // fails.
        if (data.crystal().buffer() < plugin.config().alertAt()) {
            return CheckResult.pass();
        }
        return CheckResult.fail(plugin.lang().textOr("check.reason.crystal", "crystal model above the line"));
    }
}
