package me.everyone.oculusai.check;

import me.everyone.oculusai.player.PlayerData;

/**
 * A deterministic judgement on a player. Every check has its own enabled flag under
 * checks.&lt;id&gt;.enabled. A test-only check, while test mode is on, alerts as a test and never
 * cancels.
 */
public interface Check {

    String id();

    /**
     * For example, "checks.aim.enabled" for the aim check.
     */
    default String enabledPath() {
        return "checks." + id() + ".enabled";
    }

    default boolean testOnly() {
        return false;
    }

    /**
     * Alert on the first failure, never confirm.
     */
    default boolean immediate() {
        return false;
    }

    /**
     * Failures needed inside the confirm window before alerting. Zero or less uses the global
     * setting.
     */
    default int confirmations() {
        // The negative default sends every check to the global confirmation count.
        return -1;
    }

    /**
     * A negative value uses the global cooldown. 0 disables it.
     */
    default long cooldownMs() {
        // The negative default sends every check to the global cooldown.
        return -1;
    }

    /**
     * Whether a failure goes to the service as well as to staff.
     */
    default boolean reportsToService() {
        return false;
    }

    /**
     * Whether the alert carries the model's numbers.
     */
    default boolean showsMetrics() {
        return false;
    }

    /**
     * A sub-reason carried into the alert and the history, or null when there is none.
     */
    default String flag(PlayerData data) {
        return null;
    }
}
