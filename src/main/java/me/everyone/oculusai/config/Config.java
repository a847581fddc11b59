/*
 * Turns the plugin's configuration file into typed settings for the rest of the plugin, clamping
 * numbers into ranges, checking URLs and filling defaults. The enable and reload methods both run
 * load, which overwrites every field, so callers read the values of the latest load through the
 * accessors. Some loaded values default to values read earlier in the same pass, so the order of
 * statements in load matters. A few accessors derive their result when called: millisecond
 * conversions, the dataset key fallback, sound parsing and the themed prefix.
 */
package me.everyone.oculusai.config;

import java.net.URI;
import java.util.Locale;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.check.punishment.Animations;
import me.everyone.oculusai.core.Service;

import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;

public final class Config implements Service {

    /**
     * Also replaces a configured kick message that is blank or, after trimming, exactly equal to
     * one fixed placeholder text.
     */
    public static final String DEFAULT_KICK_MESSAGE = "[anticheat.example] You are suspected of using cheats. If you believe this is a mistake, please contact a server administrator.";
    /**
     * These defaults are shared by the field initialisers and by load, so both agree; the aim
     * alert cooldown default also serves as the general buffer alert cooldown.
     */
    private static final int DEFAULT_AIM_SMOOTH_WINDOWS = 2;
    private static final double DEFAULT_BUFFER_GAIN = 8.0;
    private static final double DEFAULT_BUFFER_DECAY = 1.5;
    private static final double DEFAULT_BUFFER_MAX = 20.0;
    private static final double DEFAULT_ALERT_AT = 11.0;
    private static final double DEFAULT_PUNISH_AT = 15.0;
    private static final long DEFAULT_AIM_ALERT_COOLDOWN_MS = 2000L;

    private final OculusAI plugin;

    /**
     * The initialisers below are what the accessors return until load first runs.
     */
    private String prefix = "";
    private String language = "ru";
    private String apiUrl = "https://anticheat.example";
    /**
     * At construction this copies the initial apiUrl, so both URLs start out equal.
     */
    private String arenaUrl = apiUrl;
    private int apiTimeoutMs = 1500;
    private String apiKey = "";
    private String site = "https://anticheat.example";
    private String datasetKey = "";
    private int windowTicks = 20;
    private int minAttacks = 1;
    private int combatTicks = 40;
    private double minRotation = 5.0;
    private double minAttackRotation = 2.5;
    private int runningHorizon = 15;
    private int smoothWindows = 2;
    private boolean updateEnabled = true;
    private boolean updateDownload = true;
    private int updateCheckHours = 6;
    private int updateRemindSeconds = 15;
    private double suspicion = 0.5;
    private double gain = DEFAULT_BUFFER_GAIN;
    private double decay = DEFAULT_BUFFER_DECAY;
    private double bufferLeak = 0.4;
    private double bufferMax = DEFAULT_BUFFER_MAX;
    private double bufferMaxStep = 0.0;
    private double alertAt = DEFAULT_ALERT_AT;
    private double punishAt = DEFAULT_PUNISH_AT;
    private long alertCooldownMs = DEFAULT_AIM_ALERT_COOLDOWN_MS;
    private String alertSound = "BLOCK_NOTE_BLOCK_BELL";
    private float alertSoundVolume = 1.0F;
    private float alertSoundPitch = 1.2F;
    private String alertSymbol = "⚠";
    private boolean punishmentEnabled = false;
    /**
     * Stored in milliseconds, although load reads it from the configuration in seconds.
     */
    private long firstJoinGraceMs = 300000L;
    private String punishmentCommand = "";
    private String punishmentBroadcast = "";
    private long punishmentCooldownMs = 60000L;
    private boolean punishmentSkipWhileRecording = true;
    private boolean punishmentStrip = false;
    private int punishmentBanAfter = 0;
    private String punishmentBanCommand = "";
    private String punishmentKickMessage = DEFAULT_KICK_MESSAGE;
    private String punishmentAnimation = "ascend";
    private int progressSeconds = 15;
    private int monitorPvpSeconds = 5;
    private boolean monitorEnabled = false;
    private String actionBarFormat = "";
    private int hologramLines = 6;
    private int hologramSeconds = 30;
    private double hologramOffset = 1.1;
    private int historyKeep = 2000;
    private int historyFlushSeconds = 30;
    private int historyMaxPlayers = 5000;
    private int historyRetentionDays = 30;
    private boolean testServerEnabled = false;
    private String testServerWorld = "oculusai_test";
    private int testServerScoreboardTicks = 100;
    private int testServerModelRefreshSeconds = 30;
    private boolean analysisEnabled = true;
    private boolean checksEnabled = true;
    private boolean checkTestMode = true;
    private long checkAlertCooldownMs = 5000L;
    private int checkConfirmations = 2;
    private boolean wallCheckEnabled = true;
    private double wallCheckMaxDistance = 6.0;
    private long checkWallCooldownMs = 5000L;
    private boolean checkWallTestOnly = false;
    private boolean hitboxCheckEnabled = true;
    private double hitboxMaxDistance = 6.0;
    private double hitboxMargin = 0.1;
    private double hitboxMaxAngle = 25.0;
    private boolean hitboxDebug = false;
    private long checkHitboxCooldownMs = 5000L;
    private boolean checkHitboxTestOnly = false;
    private boolean checkAimEnabled = true;
    private int checkAimSmoothWindows = DEFAULT_AIM_SMOOTH_WINDOWS;
    private int checkAimConfirmations = 1;
    private long checkAimCooldownMs = DEFAULT_AIM_ALERT_COOLDOWN_MS;
    private boolean checkAimTestOnly = false;
    private boolean checkAimResetAfterCombat = true;
    private long checkAimResetAfterMs = 8000L;
    private boolean replayEnabled = true;
    private int replaySeconds = 8;
    private int replayRadius = 10;
    private long replayCombatMs = 4000L;
    private int replayMaxKb = 1024;
    private boolean packEnabled = true;
    private String packUrl = "";
    private String packSha1 = "auto";
    private boolean packArenaOnly = true;
    private boolean packRequired = false;
    private String packPrompt = "";

    public Config(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        load();
    }

    @Override
    public void reload() {
        load();
    }

    /**
     * Order rules: site before apiUrl, apiUrl before arenaUrl, alertAt before punishAt,
     * smoothWindows and alertCooldownMs before the aim settings, checkAlertCooldownMs before the
     * wall and hitbox cooldowns, and combatTicks before checkAimResetAfterMs.
     */
    private void load() {
        FileConfiguration config = plugin.getConfig();
        prefix = config.getString("prefix", "");
        language = config.getString("language", "ru");
        // The site value goes through stripTrailingSlash only and is not checked by sanitizeUrl.
        site = stripTrailingSlash(config.getString("api.site", "https://anticheat.example"));
        String url = config.getString("api.url", "");
        // A blank or absent api.url falls back to the site value, and the result is checked either
        // way; an invalid value is replaced by the fixed fallback URL.
        apiUrl = sanitizeUrl(url == null || url.isBlank() ? site : url);
        String arena = config.getString("api.arena-url", "");
        // A blank arena URL reuses the already sanitised apiUrl, so it needs no second check.
        arenaUrl = arena == null || arena.isBlank() ? apiUrl : sanitizeUrl(arena);
        // Clamped to 250..60000 ms, so 100 becomes 250 and 90000 becomes 60000.
        apiTimeoutMs = Math.max(250, Math.min(60000, config.getInt("api.timeout-ms", 1500)));
        apiKey = config.getString("api.key", "");
        datasetKey = config.getString("api.dataset-key", "");
        analysisEnabled = config.getBoolean("analysis.enabled", true);
        // A window shorter than 3 ticks is raised to 3.
        windowTicks = Math.max(3, config.getInt("analysis.window-ticks", 20));
        // The next four values are taken as configured, with no bounds.
        minAttacks = config.getInt("analysis.min-attacks", 1);
        combatTicks = config.getInt("analysis.combat-ticks", 40);
        minRotation = config.getDouble("analysis.min-rotation", 5.0);
        minAttackRotation = config.getDouble("analysis.min-attack-rotation", 2.5);
        runningHorizon = Math.max(0, config.getInt("analysis.running-horizon", 15));
        smoothWindows = Math.max(1, config.getInt("buffer.smooth-windows", 2));
        updateEnabled = config.getBoolean("update.enabled", true);
        updateDownload = config.getBoolean("update.download", true);
        updateCheckHours = Math.max(1, config.getInt("update.check-hours", 6));
        updateRemindSeconds = Math.max(0, config.getInt("update.remind-seconds", 15));
        // Goes through clamp, so a NaN value becomes 0.0 instead of passing through.
        suspicion = clamp(config.getDouble("buffer.suspicion", 0.5), 0.0, 1.0);
        gain = Math.max(0.01, config.getDouble("buffer.gain", DEFAULT_BUFFER_GAIN));
        decay = Math.max(0.01, config.getDouble("buffer.decay", DEFAULT_BUFFER_DECAY));
        // The leak is capped at 0.95.
        bufferLeak = clamp(config.getDouble("buffer.leak", 0.4), 0.0, 0.95);
        bufferMax = Math.max(0.1, config.getDouble("buffer.max", DEFAULT_BUFFER_MAX));
        bufferMaxStep = Math.max(0.0, config.getDouble("buffer.max-step", 0.0));
        alertAt = Math.max(0.0, config.getDouble("buffer.alert-at", DEFAULT_ALERT_AT));
        // Never below alertAt: with alert-at 11 and punish-at 5 the result is 11.
        punishAt = Math.max(alertAt, config.getDouble("buffer.punish-at", DEFAULT_PUNISH_AT));
        alertCooldownMs = Math.max(0L, config.getLong("buffer.alert-cooldown-ms", DEFAULT_AIM_ALERT_COOLDOWN_MS));
        alertSound = config.getString("buffer.alert-sound", "BLOCK_NOTE_BLOCK_BELL");
        // Volume and pitch are narrowed to float and are not bounded.
        alertSoundVolume = (float) config.getDouble("buffer.alert-sound-volume", 1.0);
        alertSoundPitch = (float) config.getDouble("buffer.alert-sound-pitch", 1.2);
        alertSymbol = config.getString("display.alert-symbol", "⚠");
        punishmentEnabled = config.getBoolean("punishment.enabled", false);
        // The value is configured in seconds; multiplying by 1000L widens to long, so 300 becomes
        // 300000 ms without int overflow.
        firstJoinGraceMs = Math.max(0, config.getInt("punishment.time-for-suspicion", 300)) * 1000L;
        punishmentCommand = config.getString("punishment.command", "");
        punishmentBroadcast = config.getString("punishment.broadcast", "");
        punishmentCooldownMs = Math.max(0L, config.getLong("punishment.cooldown-ms", 60000L));
        punishmentSkipWhileRecording = config.getBoolean("punishment.skip-while-recording", true);
        punishmentStrip = config.getBoolean("punishment.strip", false);
        punishmentBanAfter = Math.max(0, config.getInt("punishment.ban-after", 0));
        punishmentBanCommand = config.getString("punishment.ban-command", "");
        String kickMessage = config.getString("punishment.kick-message", DEFAULT_KICK_MESSAGE);
        // A blank message, or one that trims to exactly the placeholder text, is swapped for
        // DEFAULT_KICK_MESSAGE.
        punishmentKickMessage = (kickMessage.isBlank() || kickMessage.trim().equals("Cheat detected") ? DEFAULT_KICK_MESSAGE : kickMessage);
        // The value stored is whatever Animations.normalise returns for the configured name.
        punishmentAnimation = Animations.normalise(config.getString("punishment.animation", "ascend"));
        progressSeconds = config.getInt("recording.progress-seconds", 15);
        monitorPvpSeconds = Math.max(1, config.getInt("monitor.pvp-seconds", 5));
        monitorEnabled = config.getBoolean("monitor.enabled", false);
        actionBarFormat = config.getString("display.actionbar", "");
        // The three hologram values are used as configured, with no bounds.
        hologramLines = config.getInt("display.hologram-lines", 6);
        hologramSeconds = config.getInt("display.hologram-seconds", 30);
        hologramOffset = config.getDouble("display.hologram-offset", 1.1);
        historyKeep = Math.max(1, config.getInt("history.keep", 2000));
        historyFlushSeconds = Math.max(1, config.getInt("history.flush-seconds", 30));
        // Zero is allowed for the player cap and the retention days.
        historyMaxPlayers = Math.max(0, config.getInt("history.max-players", 5000));
        historyRetentionDays = Math.max(0, config.getInt("history.retention-days", 30));
        testServerEnabled = config.getBoolean("test-server.enabled", false);
        testServerWorld = config.getString("test-server.world", "oculusai_test");
        // The scoreboard refresh is at least 20 ticks and the model refresh is at least 5 seconds.
        testServerScoreboardTicks = Math.max(20, config.getInt("test-server.scoreboard-refresh-ticks", 100));
        testServerModelRefreshSeconds = Math.max(5, config.getInt("test-server.model-refresh-seconds", 30));
        checksEnabled = config.getBoolean("checks.enabled", true);
        checkTestMode = config.getBoolean("checks.test-mode", true);
        checkAlertCooldownMs = Math.max(0L, config.getLong("checks.alert-cooldown-ms", 5000L));
        // At least one confirmation is always required.
        checkConfirmations = Math.max(1, config.getInt("checks.confirmations", 2));
        wallCheckEnabled = config.getBoolean("checks.wall.enabled", true);
        wallCheckMaxDistance = Math.max(0.5, config.getDouble("checks.wall.max-distance", 6.0));
        // With no per-check value, the shared checks.alert-cooldown-ms read above is used; the
        // hitbox cooldown below does the same.
        checkWallCooldownMs = Math.max(0L, config.getLong("checks.wall.cooldown-ms", checkAlertCooldownMs));
        checkWallTestOnly = config.getBoolean("checks.wall.test-only", false);
        hitboxCheckEnabled = config.getBoolean("checks.hitbox.enabled", true);
        hitboxMaxDistance = Math.max(0.5, config.getDouble("checks.hitbox.max-distance", 6.0));
        // The margin is kept within 0..0.5 and the angle within 0..45 degrees.
        hitboxMargin = Math.max(0.0, Math.min(0.5, config.getDouble("checks.hitbox.hitbox-margin", 0.1)));
        hitboxMaxAngle = Math.max(0.0, Math.min(45.0, config.getDouble("checks.hitbox.max-angle", 25.0)));
        hitboxDebug = config.getBoolean("checks.hitbox.debug", false);
        checkHitboxCooldownMs = Math.max(0L, config.getLong("checks.hitbox.cooldown-ms", checkAlertCooldownMs));
        checkHitboxTestOnly = config.getBoolean("checks.hitbox.test-only", false);
        checkAimEnabled = config.getBoolean("checks.aim.enabled", true);
        // Defaults to buffer.smooth-windows read earlier in this pass.
        checkAimSmoothWindows = Math.max(1, config.getInt("checks.aim.smooth-windows", smoothWindows));
        checkAimConfirmations = Math.max(1, config.getInt("checks.aim.confirmations", 1));
        // Defaults to buffer.alert-cooldown-ms read earlier in this pass.
        checkAimCooldownMs = Math.max(0L, config.getLong("checks.aim.cooldown-ms", alertCooldownMs));
        checkAimTestOnly = config.getBoolean("checks.aim.test-only", false);
        checkAimResetAfterCombat = config.getBoolean("checks.aim.reset-after-combat", true);
        // Never shorter than the combat window: combat-ticks 200 gives 10000 ms, so a configured
        // 8000 is raised to 10000.
        checkAimResetAfterMs = Math.max(combatMs(), config.getLong("checks.aim.reset-after-ms", 8000L));
        replayEnabled = config.getBoolean("replay.enabled", true);
        // Replay length is clamped to 1..30 seconds and the radius to 2..32.
        replaySeconds = Math.max(1, Math.min(30, config.getInt("replay.seconds", 8)));
        replayRadius = Math.max(2, Math.min(32, config.getInt("replay.radius", 10)));
        // The combat window is at least 1000 ms, and the size limit stays within 64..8192 KB.
        replayCombatMs = Math.max(1000L, config.getLong("replay.combat-ms", 4000L));
        replayMaxKb = Math.max(64, Math.min(8192, config.getInt("replay.max-kb", 1024)));
        packEnabled = config.getBoolean("resource-pack.enabled", true);
        // The URL and the hash are trimmed; the hash defaults to the text auto.
        packUrl = config.getString("resource-pack.url", "").trim();
        packSha1 = config.getString("resource-pack.sha1", "auto").trim();
        // Only send-to equal to all, in any case, turns arena-only off; every other value,
        // including the default arena, leaves it on.
        packArenaOnly = !"all".equalsIgnoreCase(config.getString("resource-pack.send-to", "arena").trim());
        packRequired = config.getBoolean("resource-pack.required", false);
        packPrompt = config.getString("resource-pack.prompt", "");
    }

    /**
     * Removes a single trailing slash, so a value ending in two slashes keeps one; null is
     * returned unchanged.
     */
    private String stripTrailingSlash(String url) {
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * Accepts only an absolute http or https URI with a host, after trimming and stripping one
     * trailing slash. A parse error from URI.create and a missing host or scheme both lead to a
     * logged warning and the fixed fallback URL. An empty input has no host, so it also falls
     * back.
     */
    private String sanitizeUrl(String value) {
        String candidate = stripTrailingSlash(value == null ? "" : value.trim());

        try {
            URI uri = URI.create(candidate);
            String scheme = uri.getScheme();
            if (uri.getHost() != null && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
                return candidate;
            }
        } catch (IllegalArgumentException ignored) {
        }

        plugin.getLogger().warning("api.url is not a valid http(s) URL; using https://anticheat.example");
        return "https://anticheat.example";
    }

    /**
     * NaN maps to min, since Math.max and Math.min would otherwise pass NaN through.
     */
    private static double clamp(double value, double min, double max) {
        if (Double.isNaN(value)) {
            return min;
        }

        return Math.max(min, Math.min(max, value));
    }

    /**
     * When plugin.theme() returns null, the raw configured prefix is returned; otherwise the theme
     * builds the prefix from it.
     */
    public String prefix() {
        return plugin.theme() == null ? prefix : plugin.theme().prefix(prefix);
    }

    public String language() {
        return language;
    }

    public String arenaUrl() {
        return arenaUrl;
    }

    public String apiUrl() {
        return apiUrl;
    }

    public int apiTimeoutMs() {
        return apiTimeoutMs;
    }

    public String site() {
        return site;
    }

    /**
     * A blank key counts as no key.
     */
    public boolean hasApiKey() {
        return !apiKey.isBlank();
    }

    public String apiKey() {
        return apiKey;
    }

    /**
     * A blank dataset key falls back to the API key.
     */
    public String datasetKey() {
        return datasetKey.isBlank() ? apiKey : datasetKey;
    }

    public int windowTicks() {
        return windowTicks;
    }

    public int minAttacks() {
        return minAttacks;
    }

    /**
     * Converts ticks at 50 ms each, so the default 40 ticks gives 2000 ms.
     */
    public long combatMs() {
        return combatTicks * 50L;
    }

    public double minRotation() {
        return minRotation;
    }

    public int runningHorizon() {
        return runningHorizon;
    }

    public int smoothWindows() {
        return smoothWindows;
    }

    public boolean updateEnabled() {
        return updateEnabled;
    }

    public boolean updateDownload() {
        return updateDownload;
    }

    public int updateRemindSeconds() {
        return updateRemindSeconds;
    }

    public int updateCheckHours() {
        return updateCheckHours;
    }

    public double minAttackRotation() {
        return minAttackRotation;
    }

    public double suspicion() {
        return suspicion;
    }

    public double gain() {
        return gain;
    }

    public double decay() {
        return decay;
    }

    public double bufferLeak() {
        return bufferLeak;
    }

    public double bufferMax() {
        return bufferMax;
    }

    public double bufferMaxStep() {
        return bufferMaxStep;
    }

    public double alertAt() {
        return alertAt;
    }

    public double punishAt() {
        return punishAt;
    }

    public long alertCooldownMs() {
        return alertCooldownMs;
    }

    /**
     * Returns the raw configured name; alertSound below turns it into a Sound.
     */
    public String alertSoundName() {
        return alertSound;
    }

    /**
     * Parsed again on each call, so an unknown name yields the bell sound without changing the
     * stored name.
     */
    public Sound alertSound() {
        return parseSound(alertSound, Sound.BLOCK_NOTE_BLOCK_BELL);
    }

    public float alertSoundVolume() {
        return alertSoundVolume;
    }

    public float alertSoundPitch() {
        return alertSoundPitch;
    }

    public String alertSymbol() {
        return alertSymbol;
    }

    public boolean punishmentEnabled() {
        return punishmentEnabled;
    }

    public long firstJoinGraceMs() {
        return firstJoinGraceMs;
    }

    public String punishmentKickMessage() {
        return punishmentKickMessage;
    }

    public String punishmentCommand() {
        return punishmentCommand;
    }

    public String punishmentBroadcast() {
        return punishmentBroadcast;
    }

    public long punishmentCooldownMs() {
        return punishmentCooldownMs;
    }

    public boolean punishmentSkipWhileRecording() {
        return punishmentSkipWhileRecording;
    }

    public boolean punishmentStrip() {
        return punishmentStrip;
    }

    public int punishmentBanAfter() {
        return punishmentBanAfter;
    }

    public String punishmentBanCommand() {
        return punishmentBanCommand;
    }

    public String punishmentAnimation() {
        return punishmentAnimation;
    }

    public String actionBarFormat() {
        return actionBarFormat;
    }

    public int hologramLines() {
        return hologramLines;
    }

    public int hologramSeconds() {
        return hologramSeconds;
    }

    public double hologramOffset() {
        return hologramOffset;
    }

    public int progressSeconds() {
        return progressSeconds;
    }

    /**
     * Converts the configured seconds, so 5 gives 5000 ms.
     */
    public long monitorPvpMs() {
        return monitorPvpSeconds * 1000L;
    }

    public boolean monitorEnabled() {
        return monitorEnabled;
    }

    public int historyKeep() {
        return historyKeep;
    }

    public int historyFlushSeconds() {
        return historyFlushSeconds;
    }

    public int historyMaxPlayers() {
        return historyMaxPlayers;
    }

    public int historyRetentionDays() {
        return historyRetentionDays;
    }

    public boolean testServerEnabled() {
        return testServerEnabled;
    }

    public String testServerWorld() {
        return testServerWorld;
    }

    public int testServerScoreboardTicks() {
        return testServerScoreboardTicks;
    }

    public int testServerModelRefreshSeconds() {
        return testServerModelRefreshSeconds;
    }

    public boolean analysisEnabled() {
        return analysisEnabled;
    }

    public boolean checksEnabled() {
        return checksEnabled;
    }

    public boolean checkTestMode() {
        return checkTestMode;
    }

    public long checkAlertCooldownMs() {
        return checkAlertCooldownMs;
    }

    public int checkConfirmations() {
        return checkConfirmations;
    }

    public boolean wallCheckEnabled() {
        return wallCheckEnabled;
    }

    public double wallCheckMaxDistance() {
        return wallCheckMaxDistance;
    }

    public long checkWallCooldownMs() {
        return checkWallCooldownMs;
    }

    public boolean checkWallTestOnly() {
        return checkWallTestOnly;
    }

    public boolean hitboxCheckEnabled() {
        return hitboxCheckEnabled;
    }

    public double hitboxMaxDistance() {
        return hitboxMaxDistance;
    }

    public double hitboxMargin() {
        return hitboxMargin;
    }

    public double hitboxMaxAngle() {
        return hitboxMaxAngle;
    }

    public boolean hitboxDebug() {
        return hitboxDebug;
    }

    public long checkHitboxCooldownMs() {
        return checkHitboxCooldownMs;
    }

    public boolean checkHitboxTestOnly() {
        return checkHitboxTestOnly;
    }

    public boolean checkAimEnabled() {
        return checkAimEnabled;
    }

    public int checkAimSmoothWindows() {
        return checkAimSmoothWindows;
    }

    public int checkAimConfirmations() {
        return checkAimConfirmations;
    }

    public long checkAimCooldownMs() {
        return checkAimCooldownMs;
    }

    public boolean checkAimTestOnly() {
        return checkAimTestOnly;
    }

    public long checkAimResetAfterMs() {
        return checkAimResetAfterMs;
    }

    public boolean checkAimResetAfterCombat() {
        return checkAimResetAfterCombat;
    }

    public boolean replayEnabled() {
        return replayEnabled;
    }

    public int replaySeconds() {
        return replaySeconds;
    }

    public int replayRadius() {
        return replayRadius;
    }

    public long replayCombatMs() {
        return replayCombatMs;
    }

    public int replayMaxKb() {
        return replayMaxKb;
    }

    public boolean packEnabled() {
        return packEnabled;
    }

    public String packUrl() {
        return packUrl;
    }

    public String packSha1() {
        return packSha1;
    }

    public boolean packArenaOnly() {
        return packArenaOnly;
    }

    public boolean packRequired() {
        return packRequired;
    }

    public String packPrompt() {
        return packPrompt;
    }

    /**
     * The name is trimmed and upper-cased with Locale.ROOT, so a lower-case enum name still
     * matches. A null, blank or unknown name returns the fallback instead of throwing.
     */
    private Sound parseSound(String value, Sound fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }

        try {
            return Sound.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
