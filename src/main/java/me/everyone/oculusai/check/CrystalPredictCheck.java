/*
 * Holds the settings and reason text of the crystal prediction check: its enabled flag,
 * confirmations and test-only mode come from the config. It runs no test itself, so package-level
 * code calls enabled() and result() to decide and report.
 */
package me.everyone.oculusai.check;

import me.everyone.oculusai.OculusAI;

public final class CrystalPredictCheck implements Check {
    private final OculusAI plugin;

    public CrystalPredictCheck(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public String id() {
        return "crystalpredict";
    }

    @Override
    public int confirmations() {
        // A missing value gives two, and zero or a negative value is raised to one.
        return Math.max(1, plugin.getConfig().getInt("checks." + id() + ".confirmations", 2));
    }

    @Override
    public boolean testOnly() {
        return plugin.getConfig().getBoolean("checks." + id() + ".test-only", false);
    }

    boolean enabled() {
        return plugin.getConfig().getBoolean(enabledPath(), true);
    }

    /**
     * The reason is looked up in the language file, and the given English text is used when the
     * key is absent.
     */
    CheckResult result() {
        return CheckResult.fail(plugin.lang().textOr("check.reason.crystalpredict",
                "hit a crystal before the client could see it"));
    }
}
