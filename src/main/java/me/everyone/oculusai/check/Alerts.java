package me.everyone.oculusai.check;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Msg;
import me.everyone.oculusai.core.Service;
import me.everyone.oculusai.core.Values;
import me.everyone.oculusai.player.PlayerData;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Alert spam control. An alert goes out once a check has failed often enough inside a short
 * window, and a cooldown per player and check keeps one suspect from flooding staff.
 */
public final class Alerts implements Service {

    private static final String PERMISSION = "oculusai.alerts";

    /**
     * Failures older than this no longer count toward a confirmation.
     */
    private static final long CONFIRM_WINDOW_MS = 5_000L;

    public enum Outcome {
        /**
         * Not enough failures inside the confirm window yet.
         */
        NONE,
        /**
         * Would have gone out but the cooldown holds.
         */
        COOLDOWN,
        /**
         * Sent.
         */
        SENT
    }

    private final OculusAI plugin;

    /**
     * Keys are "uuid|checkId". forget depends on that prefix form.
     */
    private final Map<String, Long> lastAlert = new ConcurrentHashMap<>();
    /**
     * One deque of failure times per key, oldest first. Entries never outlive the confirm window.
     */
    private final Map<String, Deque<Long>> failures = new ConcurrentHashMap<>();

    public Alerts(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void disable() {
        clear();
    }

    @Override
    public void reload() {
        clear();
    }

    private void clear() {
        lastAlert.clear();
        failures.clear();
    }

    public void forget(UUID uuid) {
        // The trailing '|' keeps the match to whole UUIDs.
        String prefix = uuid + "|";
        lastAlert.keySet().removeIf(key -> key.startsWith(prefix));
        failures.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * An explicit pass breaks the streak.
     */
    public void reset(UUID uuid, String checkId) {
        failures.remove(key(uuid, checkId));
    }

    /**
     * Record one failure. Returns NONE while unconfirmed, COOLDOWN when an alert was owed and the
     * cooldown was still running, and SENT when it actually went out.
     */
    public Outcome raise(PlayerData data, Check check, CheckResult result, boolean test) {
        long now = System.currentTimeMillis();
        String key = key(data.uuid(), check.id());

        // a requirement of one alerts on the first failure without tracking it
        int required = test || check.immediate() ? 1 : confirmations(check);
        // With a requirement of one, confirmed is never called, so no deque is created for that
        // key.
        if (required > 1 && !confirmed(key, required, now)) {
            return Outcome.NONE;
        }

        long cooldown = cooldownMs(check);
        // A cooldown of 0 skips this block, so every confirmed failure alerts.
        if (cooldown > 0) {
            Long previous = lastAlert.get(key);
            // For example, with a 3000 ms cooldown and a last alert at 10000, a failure at 12000
            // is held and one at 13000 is sent.
            if (previous != null && now - previous < cooldown) {
                // the repeats were for this burst, not the next one
                failures.remove(key);
                return Outcome.COOLDOWN;
            }
        }

        // Only a sent alert restarts the cooldown. Held ones do not extend it.
        lastAlert.put(key, now);
        deliver(data, check, result, test);
        return Outcome.SENT;
    }

    /**
     * Send a message to staff without the alert sound.
     */
    public void announce(String message) {
        send(message, false);
    }

    /**
     * Send a message to staff with a caller-chosen sound, or none when the sound is null.
     */
    public void announce(String message, Sound sound, float volume, float pitch) {
        // Uses the same permission gate as alerts, but plays the caller's sound instead of the
        // configured one.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (!online.hasPermission(PERMISSION)) {
                continue;
            }
            online.sendMessage(message);
            if (sound == null) {
                continue;
            }
            plugin.platform().onEntity(online, () -> online.playSound(
                    online.getLocation(), sound, volume, pitch));
        }
    }

    private void deliver(PlayerData data, Check check, CheckResult result, boolean test) {
        // the detail may carry colour codes
        String detail = Msg.strip(result.detail());
        String checkName = plugin.lang().textOr("check.name." + check.id(), check.id());
        // a check may name which of its conditions failed
        String flag = check.flag(data);
        if (flag != null) {
            checkName += " (" + plugin.lang().textOr("check.flag." + flag, flag) + ")";
        }
        // only checks that show metrics fill in the model's numbers
        String symbol = plugin.config().alertSymbol();
        // Without metrics, the probability, buffer and max placeholders resolve to empty strings.
        boolean metrics = check.showsMetrics();
        String message = plugin.config().prefix() + plugin.lang().text(test ? "check.test-line" : "check.alert-line", Map.of(
                "player", data.name(),
                "check", checkName,
                "detail", detail,
                "accent", plugin.theme().current().accent(),
                "symbol", symbol == null ? "" : symbol,
                "probability", metrics ? Values.probability(plugin.config(), data.probability()) : "",
                "buffer", metrics ? Values.buffer(plugin.config(), data.buffer()) : "",
                "max", metrics ? Msg.round(plugin.config().bufferMax(), 1) : "",
                "metrics", metrics ? Values.inline(plugin.config(), data.probability(), data.buffer()) : ""));
        // drop any placeholder left unfilled
        message = message.replaceAll("%[A-Za-z0-9_-]+%", "");
        if (!metrics) {
            message = withoutTrailingSeparator(message);
        }

        send(message, true);

        // For example, flag "reach" and detail "3.4" are stored as "[reach] 3.4".
        String noted = flag == null ? detail : "[" + flag + "] " + detail;
        plugin.history().note(data.uuid(), data.name(), "check-" + check.id(), noted);

        plugin.getLogger().warning((test ? "Test check " : "Check ") + check.id()
                + " failed for " + data.name() + ": " + noted);

        // Only checks that opt in send the model's numbers to the service.
        if (check.reportsToService()) {
            plugin.api().reportAlert(data.name(), data.uuid().toString(),
                    data.probability(), data.buffer());
        }
    }

    /**
     * A placeholder can resolve to nothing, which strands the separator that was written between
     * it and the next clause. Only the trailing separator and its colour code are removed.
     */
    private String withoutTrailingSeparator(String message) {
        // Strips one trailing separator at most. For example, "Steve hit §7| " becomes "Steve
        // hit", and "x · " becomes "x".
        String trimmed = message.replaceAll("\\s+$", "");
        trimmed = trimmed.replaceAll("(?s)§[0-9a-fk-or]\\s*[·|]\\s*$", "");
        trimmed = trimmed.replaceAll("(?s)\\s*[·|]\\s*$", "");
        return trimmed.replaceAll("\\s+$", "");
    }

    private void send(String message, boolean sound) {
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (!online.hasPermission(PERMISSION)) {
                continue;
            }
            online.sendMessage(message);
            if (sound) {
                // played on the recipient's own thread, which Folia requires
                plugin.platform().onEntity(online, () -> online.playSound(
                        online.getLocation(), plugin.config().alertSound(),
                        plugin.config().alertSoundVolume(), plugin.config().alertSoundPitch()));
            }
        }
    }

    /**
     * A positive number from the check wins, otherwise the global setting applies.
     */
    private int confirmations(Check check) {
        // A check value of zero or less falls through to the global count.
        int own = check.confirmations();
        return own > 0 ? own : plugin.config().checkConfirmations();
    }

    private long cooldownMs(Check check) {
        long own = check.cooldownMs();
        // Unlike confirmations, 0 from a check is kept and disables the cooldown. Only a negative
        // value uses the global setting.
        return own >= 0 ? own : plugin.config().checkAlertCooldownMs();
    }

    /**
     * Record one failure and report whether there are enough to call it a pattern. Failures older
     * than the window are dropped before counting so a lone hit cannot survive to confirm the
     * next one.
     */
    private boolean confirmed(String key, int required, long now) {
        Deque<Long> times = failures.computeIfAbsent(key, ignored -> new ArrayDeque<>());
        // The concurrent map only guards its own operations. The deque itself needs this lock.
        synchronized (times) {
            long cutoff = now - CONFIRM_WINDOW_MS;
            // For example, with a 5000 ms window, failures at 1000 and 4000, and now at 7000, the
            // cutoff is 2000. That drops 1000 and leaves [4000, 7000], which is still short of 3.
            while (!times.isEmpty() && times.peekFirst() < cutoff) {
                times.removeFirst();
            }
            times.addLast(now);
            if (times.size() < required) {
                return false;
            }
            // this burst is accounted for, the next one starts from zero
            failures.remove(key);
            return true;
        }
    }

    private String key(UUID uuid, String checkId) {
        return uuid + "|" + checkId;
    }
}
