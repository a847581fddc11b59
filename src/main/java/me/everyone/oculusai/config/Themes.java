package me.everyone.oculusai.config;

import java.util.Locale;
import java.util.regex.Pattern;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Msg;
import me.everyone.oculusai.core.Service;

/**
 * The three colours everything is drawn in, read from {@code theme.primary}, {@code
 * theme.secondary} and {@code theme.accent} as {@code #rrggbb}. The prefix and menu titles run in a
 * gradient from primary to secondary; {@code <accent>} (and the alert line's {@code %accent%})
 * takes the accent.
 */
public final class Themes implements Service {

    /** The colours in force, each as {@code #rrggbb}. */
    public record Theme(String primary, String secondary, String accent) {
    }

    /** The banner's own fallbacks in OculusAI, so the banner and the theme agree out of the box. */
    private static final Theme DEFAULT = new Theme("#8e7bff", "#38bdf8", "#38bdf8");

    private static final Pattern HEX = Pattern.compile("#[0-9a-fA-F]{6}");

    /** What a blank {@code prefix} in config.yml shows. */
    private static final String NAME = "OculusAI";

    private final OculusAI plugin;
    private volatile Theme current = DEFAULT;

    public Themes(OculusAI plugin) {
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

    private void load() {
        current = new Theme(
                colour("theme.primary", DEFAULT.primary()),
                colour("theme.secondary", DEFAULT.secondary()),
                colour("theme.accent", DEFAULT.accent()));
        // Msg.parse is static and used everywhere, so the accent reaches it through this hook.
        Msg.accent(current.accent());
    }

    /**
     * A colour setting; anything but {@code #rrggbb} ("blue", "#38f") logs and keeps the default,
     * so one typo cannot leave every message uncoloured.
     */
    private String colour(String path, String fallback) {
        String value = plugin.getConfig().getString(path, fallback);
        value = value == null ? "" : value.trim();
        if (HEX.matcher(value).matches()) return value.toLowerCase(Locale.ROOT);
        plugin.getLogger().warning(path + " must be a colour like " + fallback + "; using " + fallback);
        return fallback;
    }

    public Theme current() {
        return current;
    }

    /**
     * The configured prefix as parsed text, ready to lead any message. A plain name ("MyServer")
     * is drawn in the theme's gradient with a separator; one that brings its own tags or codes
     * ("<red>[AC] ") is only parsed. Blank shows the plugin's name.
     */
    public String prefix(String raw) {
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) text = NAME;
        if (text.indexOf('<') >= 0 || text.indexOf('§') >= 0) {
            String parsed = Msg.parse(raw);
            return parsed.endsWith(" ") ? parsed : parsed + " ";
        }
        return Msg.parse("<gradient:" + current.primary() + ":" + current.secondary() + "><bold>"
                + text + "</bold></gradient> <dark_gray>» <white>");
    }

    /** A menu title in the theme's gradient; the title's own colour codes give way to it. */
    public String title(String text) {
        return Msg.parse("<gradient:" + current.primary() + ":" + current.secondary() + ">"
                + (text == null ? "" : text) + "</gradient>");
    }
}
