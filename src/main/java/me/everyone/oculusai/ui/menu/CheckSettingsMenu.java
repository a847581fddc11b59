/*
 * Builds a 45-slot editor for one detection check and writes each change straight into the plugin
 * config. build() places a header showing the check's on/off state, then one item per Option from
 * options(), then a back arrow that reopens ChecksMenu. Each option item routes its click to
 * change(), which steps or flips the config value, saves, calls reloadEverything() and then
 * refresh(). display(), nameKey() and hintKey() turn an Option into its shown value and language
 * keys, and shared() decides whether those keys are common to all checks or specific to this one.
 */
package me.everyone.oculusai.ui.menu;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.check.Check;
import me.everyone.oculusai.core.Msg;
import me.everyone.oculusai.ui.gui.Menu;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Per-check editor: the check's settings as config-backed items. For each,
 * {@code path} is the config key, {@code fallback} the default when the key is
 * missing, {@code step} one click, and {@code toggle} marks boolean settings
 * (left click flips, right click does nothing).
 *
 * <p>Writes go straight to the config, which is then saved and reloaded.
 */
public final class CheckSettingsMenu extends Menu {

    /**
     * OPTION_SLOTS is three rows of seven (slots 10-16, 19-25, 28-34), which skips the first and
     * last column of each 9-wide row, so at most 21 options can be shown.
     */
    private static final int SLOT_HEADER = 4, SLOT_BACK = 40;
    private static final int[] OPTION_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34};

    private final String checkId;

    public CheckSettingsMenu(OculusAI plugin, Player viewer, String checkId) {
        super(plugin, viewer);
        // A null id becomes the empty string so the switches and key building below never see
        // null; Locale.ROOT keeps the lowercasing independent of the server's default locale.
        this.checkId = checkId == null ? "" : checkId.toLowerCase(Locale.ROOT);
    }

    @Override
    protected String title() {
        // When the language has no "check.name.<id>" entry, textOr falls back to the raw id, so an
        // unnamed check still gets a readable title.
        return plugin.theme().title(plugin.lang().text("check-settings.title",
                Map.of("check", plugin.lang().textOr("check.name." + checkId, checkId))));
    }

    @Override
    protected int size() {
        return 45;
    }

    @Override
    protected void build() {
        Check check = plugin.checks().find(checkId);
        String name = plugin.lang().textOr("check.name." + checkId, checkId);
        // The header shows "off" when the id matches no registered check, and "on" when the check
        // exists but its enabled key is absent from the config.
        boolean enabled = check != null && plugin.getConfig().getBoolean(check.enabledPath(), true);

        set(SLOT_HEADER, item(icon(checkId), name,
                List.of(plugin.lang().text(enabled ? "check-settings.state-on"
                        : "check-settings.state-off"),
                        plugin.lang().textOr("check.desc." + checkId,
                                plugin.lang().text("check-settings.no-description")),
                        "", plugin.lang().text("check-settings.header-hint"))));

        List<Option> options = options();
        // With seven or fewer options the slots come from centred(2, count); larger lists use the
        // fixed three-row grid.
        int[] slots = options.size() <= 7
                ? centred(2, options.size()) : OPTION_SLOTS;
        // Both bounds are checked so that options beyond the available slots are skipped rather
        // than indexing past the array.
        for (int i = 0; i < options.size() && i < slots.length; i++) {
            Option option = options.get(i);
            button(slots[i], optionItem(option), (Click click) -> change(option, click));
        }

        button(SLOT_BACK, item(Material.ARROW, plugin.lang().text("check-settings.back"),
                List.of(plugin.lang().text("check-settings.back-hint"))),
                () -> new ChecksMenu(plugin, viewer).open());
    }

    /** The editable knobs for this check. */
    private List<Option> options() {
        // Fallbacks are read from plugin.config() each time this runs, and the alert-at and
        // punish-at ceilings use bufferMax() as it stands at that moment, so raising buffer-max
        // widens their range only after a rebuild.
        switch (checkId) {
            case "aim" -> {
                return List.of(
                        Option.toggle("enabled", Material.LEVER,
                                "checks.aim.enabled", true),
                        Option.toggle("test-only", Material.LEVER,
                                "checks.aim.test-only", false),
                        Option.number("smooth", Material.HOPPER,
                                "checks.aim.smooth-windows",
                                plugin.config().checkAimSmoothWindows(), 1, 15, 1, true),
                        Option.number("alert-at", Material.BELL, "buffer.alert-at",
                                plugin.config().alertAt(), 0, plugin.config().bufferMax(), 0.1, false),
                        Option.number("punish-at", Material.IRON_SWORD, "buffer.punish-at",
                                plugin.config().punishAt(), 0, plugin.config().bufferMax(), 0.1, false),
                        Option.number("buffer-max", Material.CHEST, "buffer.max",
                                plugin.config().bufferMax(), 0.1, 50, 0.5, false),
                        Option.number("gain", Material.REDSTONE, "buffer.gain",
                                plugin.config().gain(), 0.1, 10, 0.1, false),
                        Option.number("decay", Material.GUNPOWDER, "buffer.decay",
                                plugin.config().decay(), 0.1, 10, 0.1, false),
                        Option.number("leak", Material.SNOWBALL, "buffer.leak",
                                plugin.config().bufferLeak(), 0, 0.9, 0.1, false),
                        Option.number("max-step", Material.LEAD, "buffer.max-step",
                                plugin.config().bufferMaxStep(), 0, 20, 0.1, false),
                        Option.toggle("reset-after-combat", Material.WATER_BUCKET,
                                "checks.aim.reset-after-combat", true),
                        Option.number("confirmations", Material.REPEATER,
                                "checks.aim.confirmations",
                                plugin.config().checkAimConfirmations(), 1, 50, 1, true),
                        Option.millis("cooldown-ms", Material.CLOCK,
                                "checks.aim.cooldown-ms",
                                plugin.config().checkAimCooldownMs(), 0, 600000, 1000));
            }
            case "wall" -> {
                return List.of(
                        Option.toggle("enabled", Material.LEVER, "checks.wall.enabled", true),
                        Option.toggle("test-only", Material.LEVER, "checks.wall.test-only", false),
                        Option.number("max-distance", Material.IRON_DOOR,
                                "checks.wall.max-distance",
                                plugin.config().wallCheckMaxDistance(), 0.5, 20, 0.5, false),
                        Option.millis("cooldown-ms", Material.CLOCK,
                                "checks.wall.cooldown-ms",
                                plugin.config().checkWallCooldownMs(), 0, 600000, 1000));
            }
            case "hitbox" -> {
                return List.of(
                        Option.toggle("enabled", Material.LEVER, "checks.hitbox.enabled", true),
                        Option.toggle("test-only", Material.LEVER, "checks.hitbox.test-only", false),
                        Option.number("max-distance", Material.ARMOR_STAND,
                                "checks.hitbox.max-distance",
                                plugin.config().hitboxMaxDistance(), 0.5, 20, 0.5, false),
                        Option.number("hitbox-margin", Material.ARMOR_STAND,
                                "checks.hitbox.hitbox-margin",
                                plugin.config().hitboxMargin(), 0, 0.5, 0.1, false),
                        Option.number("max-angle", Material.ARROW,
                                "checks.hitbox.max-angle",
                                plugin.config().hitboxMaxAngle(), 0, 45, 1, false),
                        Option.millis("cooldown-ms", Material.CLOCK,
                                "checks.hitbox.cooldown-ms",
                                plugin.config().checkHitboxCooldownMs(), 0, 600000, 1000));
            }
            // Any other check id gets a single enabled toggle under "checks.<id>.enabled",
            // defaulting to on.
            default -> {
                return List.of(
                        Option.toggle("enabled", Material.LEVER,
                                "checks." + checkId + ".enabled", true));
            }
        }
    }

    /** One editable setting: a lever to flip or a number to nudge. */
    private record Option(String key, Material material, String path, boolean toggle,
                          double fallback, double min, double max, double step,
                          boolean integer, boolean millis) {

        static Option toggle(String key, Material material, String path, boolean fallback) {
            // A toggle stores its boolean default as 1 or 0 with a 0..1 range and step 1, so all
            // Option values fit the same double fields; change() and display() decode it with
            // fallback >= 0.5.
            return new Option(key, material, path, true, fallback ? 1 : 0, 0, 1, 1, true, false);
        }

        static Option number(String key, Material material, String path,
                             double fallback, double min, double max, double step,
                             boolean integer) {
            return new Option(key, material, path, false, fallback, min, max, step, integer, false);
        }

        /** A millisecond value shown as seconds instead of raw milliseconds. */
        static Option millis(String key, Material material, String path,
                             double fallback, double min, double max, double step) {
            // Millisecond options are also marked integer, so change() rounds them to whole
            // milliseconds while display() divides by 1000 for a seconds reading.
            return new Option(key, material, path, false, fallback, min, max, step, true, true);
        }
    }

    // --------------------------------------------------------------- edit

    private ItemStack optionItem(Option option) {
        // The lore is the current value line, a blank spacer, the per-setting hint, and a click
        // hint chosen by whether the option is a toggle or a number.
        return item(option.material(), plugin.lang().text(nameKey(option)),
                List.of(plugin.lang().text("check-settings.value",
                                 Map.of("value", display(option))),
                        "", plugin.lang().text(hintKey(option)),
                        plugin.lang().text(option.toggle()
                                ? "check-settings.toggle-hint"
                                : "check-settings.number-hint")));
    }

    /**
     * Reads the current value with the option's fallback, computes the new one, writes it, and
     * then persists and rebuilds.
     */
    private void change(Option option, Click click) {
        String path = option.path();
        if (option.toggle()) {
            // Boolean settings react only to a left click; a right click returns before anything
            // is written or reloaded.
            if (click.right()) {
                return;
            }
            boolean current = plugin.getConfig().getBoolean(path, option.fallback() >= 0.5);
            plugin.getConfig().set(path, !current);
        } else {
            double current = plugin.getConfig().getDouble(path, option.fallback());
            // Shift multiplies the step by five and a right click subtracts; for example
            // buffer-max at 5.0 with step 0.5, shift and right click gives 5.0 - 2.5 = 2.5.
            double step = option.step() * (click.shift() ? 5 : 1);
            double next = click.right() ? current - step : current + step;
            // Clamps into [min, max]; for example leak at 0.85 plus 0.1 would be 0.95 and is held
            // at 0.9.
            next = Math.max(option.min(), Math.min(option.max(), next));
            if (option.integer()) {
                next = Math.rint(next);
            } else {
                // Rounding to one decimal removes floating drift from repeated 0.1 steps, such as
                // 0.1 + 0.2 giving 0.30000000000000004.
                next = Math.round(next * 10.0) / 10.0;
            }
            plugin.getConfig().set(path, next);
        }
        // The file is saved first, and reloadEverything() runs before refresh() so that the
        // rebuilt items read the state after the reload.
        plugin.saveConfig();
        plugin.reloadEverything();
        refresh();
    }

    private String display(Option option) {
        if (option.toggle()) {
            boolean on = plugin.getConfig().getBoolean(option.path(), option.fallback() >= 0.5);
            return plugin.lang().text(on ? "check-settings.enabled" : "check-settings.disabled");
        }
        double value = plugin.getConfig().getDouble(option.path(), option.fallback());
        // Millisecond values are shown in seconds with one decimal; 15000 with the 1000 step reads
        // as 15 seconds, and a shift click moves it by 5 seconds.
        if (option.millis()) {
            return Msg.round(value / 1000.0, 1) + ' '
                    + plugin.lang().text("check-settings.seconds");
        }
        // Integer settings are shown as a whole number via Math.round; the others are rounded to
        // one decimal through Msg.round.
        return option.integer() ? Long.toString(Math.round(value)) : Msg.round(value, 1);
    }

    /** Settings that read identically on every check share one lang key. */
    private String nameKey(Option option) {
        // A shared key gives "check-settings.shared.cooldown-ms.name", while a check-specific one
        // gives for example "check-settings.aim.smooth.name".
        return shared(option) ? "check-settings.shared." + option.key() + ".name"
                : "check-settings." + checkId + '.' + option.key() + ".name";
    }

    private String hintKey(Option option) {
        return shared(option) ? "check-settings.shared." + option.key() + ".hint"
                : "check-settings." + checkId + '.' + option.key() + ".hint";
    }

    private boolean shared(Option option) {
        return switch (option.key()) {
            // These four keys are the only ones whose text is looked up under the shared prefix;
            // every other key needs an entry per check.
            case "enabled", "test-only", "confirmations", "cooldown-ms" -> true;
            default -> false;
        };
    }

    private Material icon(String id) {
        return switch (id) {
            case "aim" -> Material.ENDER_EYE;
            case "wall" -> Material.IRON_DOOR;
            case "hitbox" -> Material.ARMOR_STAND;
            case "crystal" -> Material.END_CRYSTAL;
            case "crystalpredict" -> Material.FIRE_CHARGE;
            // Check ids not listed here get a paper icon.
            default -> Material.PAPER;
        };
    }
}
