/*
 * Player check that fails once the aim check is enabled and the player's buffer has reached the
 * configured alert-at. Every setting is read from plugin.config() on each call, so a reload takes
 * effect at once.
 */
package me.everyone.oculusai.check;

import java.util.Map;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Msg;
import me.everyone.oculusai.core.Values;
import me.everyone.oculusai.player.PlayerData;

/**
 * The probability check, one per player. Fails when the player's buffer reaches alert-at.
 */
public final class AimCheck implements PlayerCheck {

    private final OculusAI plugin;

    public AimCheck(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public String id() {
        return "aim";
    }

    @Override
    public boolean testOnly() {
        return plugin.config().checkAimTestOnly();
    }

    @Override
    public int confirmations() {
        // Zero or less lets Alerts fall back to the global confirmation count.
        return plugin.config().checkAimConfirmations();
    }

    @Override
    public long cooldownMs() {
        return plugin.config().checkAimCooldownMs();
    }

    @Override
    public boolean reportsToService() {
        return true;
    }

    @Override
    public boolean showsMetrics() {
        return true;
    }

    @Override
    public CheckResult test(PlayerData data) {
        // A disabled check passes before the buffer is read. Otherwise, with alert-at 8, a buffer
        // of 7.9 passes and a buffer of 8.0 fails.
        if (!plugin.config().checkAimEnabled() || data.buffer() < plugin.config().alertAt()) {
            return CheckResult.pass();
        }
        // fail never cancels the attack. max is the buffer ceiling rounded to one decimal.
        return CheckResult.fail(plugin.lang().text("check.reason.aim", Map.of(
                "probability", Values.probability(plugin.config(), data.probability()),
                "buffer", Values.buffer(plugin.config(), data.buffer()),
                "max", Msg.round(plugin.config().bufferMax(), 1))));
    }
}
