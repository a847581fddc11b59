package me.everyone.oculusai.check;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.entity.Player;

/**
 * Runs every deterministic check and passes failures to Alerts, which handles confirmation and
 * cooldown. A failing check that cancels drops the hit instead of applying it.
 */
public final class Checks implements Service {

    private final OculusAI plugin;

    /**
     * The list order is the run order, and it is rebuilt on every reload.
     */
    private final List<CombatCheck> combatChecks = new ArrayList<>();
    private final List<PlayerCheck> playerChecks = new ArrayList<>();

    private CrystalCheck crystalCheck;
    private CrystalPredictCheck crystalPredictCheck;

    public Checks(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        reload();
    }

    @Override
    public void disable() {
        combatChecks.clear();
        playerChecks.clear();
    }

    @Override
    public void reload() {
        // Reload replaces every check with a new instance, so per-check state does not carry over.
        combatChecks.clear();
        playerChecks.clear();
        // run on every attack
        combatChecks.add(new HitBoxCheck(plugin));
        combatChecks.add(new WallCheck(plugin));
        // run after every prediction
        playerChecks.add(new AimCheck(plugin));
        // run after every crystal prediction
        crystalCheck = new CrystalCheck(plugin);
        // raised for crystal hits the player's client never saw
        crystalPredictCheck = new CrystalPredictCheck(plugin);
    }

    /**
     * An unmodifiable snapshot. The crystal checks are missing from it before the first enable.
     */
    public List<Check> all() {
        List<Check> result = new ArrayList<>(combatChecks);
        result.addAll(playerChecks);
        if (crystalCheck != null) {
            result.add(crystalCheck);
        }
        if (crystalPredictCheck != null) {
            result.add(crystalPredictCheck);
        }
        return List.copyOf(result);
    }

    /**
     * Matches ids ignoring case and returns null when none match.
     */
    public Check find(String id) {
        for (Check check : all()) {
            if (check.id().equalsIgnoreCase(id)) {
                return check;
            }
        }
        return null;
    }

    /**
     * Run every enabled combat check against one attack. Returns true when the attack must be
     * cancelled, so the hit is dropped instead of applied.
     */
    public boolean onAttack(Player attacker, PlayerData data, int targetEntityId) {
        if (!plugin.config().analysisEnabled() || !plugin.config().checksEnabled()) {
            return false;
        }
        if (plugin.bypass().isBypassed(attacker)) {
            return false;
        }

        for (CombatCheck check : combatChecks) {
            // on Folia a check that reads blocks runs later on the attacker's own thread, so it
            // can alert but no longer cancel the hit
            if (check.readsBlocks() && plugin.platform().folia()) {
                // The deferred check can no longer cancel this hit. It can only alert through
                // judge.
                plugin.platform().onEntity(attacker,
                        () -> judge(check, attacker, data, targetEntityId));
                continue;
            }
            CheckResult result = test(check, attacker, data, targetEntityId);
            if (result == null) {
                // A null result means the check threw. test has already logged it and reset its
                // streak.
                continue;
            }
            if (result.failed()) {
                boolean test = check.testOnly() && plugin.config().checkTestMode();
                // an unconfirmed failure neither alerts nor cancels
                if (plugin.alerts().raise(data, check, result, test) == Alerts.Outcome.NONE) {
                    continue;
                }
                // test mode never cancels; a failure that does not cancel leaves the later checks
                // to run
                if (!test && result.cancel()) return true;
                continue;
            }
            // A pass clears this check's pending failures, so the confirmation count starts over.
            plugin.alerts().reset(data.uuid(), check.id());
        }
        return false;
    }

    /**
     * Runs a block-reading combat check on the attacker's own thread. The hit has already gone
     * through, so the result can only alert.
     */
    private void judge(CombatCheck check, Player attacker, PlayerData data, int targetEntityId) {
        // The player may have left before the deferred task ran.
        if (!attacker.isOnline()) {
            return;
        }
        CheckResult result = test(check, attacker, data, targetEntityId);
        if (result == null) {
            return;
        }
        if (result.failed()) {
            plugin.alerts().raise(data, check, result, check.testOnly() && plugin.config().checkTestMode());
            return;
        }
        plugin.alerts().reset(data.uuid(), check.id());
    }

    /**
     * Run every player check after a prediction. Returns true when a check sent an alert outside
     * test mode.
     */
    public boolean onPrediction(PlayerData data) {
        Player player = data.player();
        if (!plugin.config().analysisEnabled() || !plugin.config().checksEnabled() || !player.isOnline()) {
            return false;
        }
        if (plugin.bypass().isBypassed(player)) {
            return false;
        }

        boolean alerted = false;
        for (PlayerCheck check : playerChecks) {
            CheckResult result = test(check, data);
            if (result == null) {
                continue;
            }
            if (result.failed()) {
                boolean test = check.testOnly() && plugin.config().checkTestMode();
                // A held alert does not count. Only one actually sent outside test mode makes this
                // return true.
                if (plugin.alerts().raise(data, check, result, test) == Alerts.Outcome.SENT) {
                    alerted |= !test;
                }
            } else {
                plugin.alerts().reset(data.uuid(), check.id());
            }
        }
        return alerted;
    }

    /**
     * Run the crystal check after a crystal prediction. Returns true when it sent an alert outside
     * test mode.
     */
    public boolean onCrystalPrediction(PlayerData data) {
        Player player = data.player();
        if (crystalCheck == null || !plugin.config().analysisEnabled() || !plugin.config().checksEnabled()
                || !player.isOnline()
                || plugin.bypass().isBypassed(player)) {
            return false;
        }
        CheckResult result = test(crystalCheck, data);
        if (result == null) {
            return false;
        }
        if (result.failed()) {
            boolean test = crystalCheck.testOnly() && plugin.config().checkTestMode();
            return plugin.alerts().raise(data, crystalCheck, result, test) == Alerts.Outcome.SENT && !test;
        }
        plugin.alerts().reset(data.uuid(), crystalCheck.id());
        return false;
    }

    /**
     * A crystal hit landed while this player's client never showed a crystal there.
     */
    public void onCrystalUnseenHit(PlayerData data) {
        Player player = data.player();
        if (crystalPredictCheck == null || !crystalPredictCheck.enabled()
                || !plugin.config().analysisEnabled() || !plugin.config().checksEnabled()
                || player == null || !player.isOnline() || plugin.bypass().isBypassed(player)) {
            return;
        }
        boolean test = crystalPredictCheck.testOnly() && plugin.config().checkTestMode();
        // This check has no pass path, so its failures are never reset here. Only the confirm
        // window ages them out.
        plugin.alerts().raise(data, crystalPredictCheck, crystalPredictCheck.result(), test);
    }

    /**
     * One check isolated. A check that throws is logged and the attack goes through.
     */
    private CheckResult test(CombatCheck check, Player attacker, PlayerData data, int targetEntityId) {
        try {
            return check.test(attacker, data, targetEntityId);
        } catch (Throwable failure) {
            // The streak is reset too, so failures from before the crash cannot combine with later
            // ones into a confirmation.
            plugin.getLogger().log(Level.SEVERE,
                    "Check " + check.id() + " failed while reading an attack", failure);
            plugin.alerts().reset(data.uuid(), check.id());
            return null;
        }
    }

    private CheckResult test(PlayerCheck check, PlayerData data) {
        try {
            return check.test(data);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE,
                    "Check " + check.id() + " failed while reading a prediction", failure);
            plugin.alerts().reset(data.uuid(), check.id());
            return null;
        }
    }

    public void forget(UUID uuid) {
        plugin.alerts().forget(uuid);
    }
}
