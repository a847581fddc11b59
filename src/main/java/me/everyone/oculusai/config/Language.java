package me.everyone.oculusai.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Msg;
import me.everyone.oculusai.core.Service;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Player-facing text by key. The text comes from {@code lang/<language>.yml} in the data folder
 * ({@code language} in config.yml), then, key by key, from the {@code lang/en.yml} inside the jar,
 * so a translation missing a key added in a newer build still shows English for it. A key found
 * nowhere shows as the key itself, which points straight at what is missing.
 */
public final class Language implements Service {

    private static final String BUNDLED = "lang/en.yml";

    private final OculusAI plugin;
    /** The server's own file; null when there is none for the configured language. */
    private volatile YamlConfiguration chosen;
    /** The jar's English file; empty only when the jar lacks it. */
    private volatile YamlConfiguration bundled = new YamlConfiguration();
    /** The missing language last logged, so a reload does not log it again. */
    private String reported = "";

    public Language(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        // Written once so server owners have a file to copy into their own language; never
        // overwritten, so their edits to it survive updates.
        saveOnce(plugin, BUNDLED);
        load();
    }

    /** Copies the jar's file into the data folder when none is there yet (HudConfig's too). */
    static void saveOnce(OculusAI plugin, String name) {
        // saveResource would throw on a jar without the file.
        try (InputStream in = plugin.getResource(name)) {
            if (in != null && !new File(plugin.getDataFolder(), name).exists()) {
                plugin.saveResource(name, false);
            }
        } catch (IOException unreadable) {
            plugin.getLogger().warning("Could not read " + name + ": " + unreadable.getMessage());
        }
    }

    @Override
    public void reload() {
        load();
    }

    private void load() {
        bundled = readBundled(plugin, BUNDLED, "keys show as themselves");
        String language = plugin.config().language();
        String name = language == null || language.isBlank() ? "en" : language.trim().toLowerCase(Locale.ROOT);
        File file = new File(plugin.getDataFolder(), "lang/" + name + ".yml");
        if (file.isFile()) {
            chosen = YamlConfiguration.loadConfiguration(file);
        } else {
            chosen = null;
            // "ru" with no lang/ru.yml is a normal setup, not an error: the English text is used.
            // Said once per language, since every menu edit reloads everything.
            if (!name.equals(reported)) {
                plugin.getLogger().info("No lang/" + name + ".yml in the plugin folder; using the bundled English text.");
            }
            reported = name;
        }
    }

    /** The jar's copy of a file, empty (and logged with what follows) when it cannot be read. */
    static YamlConfiguration readBundled(OculusAI plugin, String name, String without) {
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                plugin.getLogger().warning(name + " is missing from the plugin jar; " + without + ".");
                return new YamlConfiguration();
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return YamlConfiguration.loadConfiguration(reader);
            }
        } catch (IOException unreadable) {
            plugin.getLogger().warning("Could not read " + name + ": " + unreadable.getMessage());
            return new YamlConfiguration();
        }
    }

    /** The unparsed text under the key, from the chosen file first; null when neither has it. */
    private String raw(String key) {
        YamlConfiguration own = chosen;
        String text = own == null ? null : value(own, key);
        return text != null ? text : value(bundled, key);
    }

    /** A list in the file is several lines; a section (a key that only groups others) is no text. */
    private static String value(YamlConfiguration yaml, String key) {
        Object value = yaml.get(key);
        if (value instanceof List<?> lines) {
            StringBuilder joined = new StringBuilder();
            for (Object line : lines) {
                if (joined.length() > 0) joined.append('\n');
                joined.append(line);
            }
            return joined.toString();
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return null;
    }

    public String text(String key) {
        return text(key, Map.of());
    }

    /** The text under the key with its placeholders filled, parsed; the key itself when missing. */
    public String text(String key, Map<String, ?> values) {
        String raw = raw(key);
        return raw == null ? key : Msg.parse(raw, withAccent(raw, values));
    }

    /** The parsed text under the key, or the parsed fallback when no file holds the key. */
    public String textOr(String key, String fallback) {
        String raw = raw(key);
        return Msg.parse(raw == null ? fallback : raw, withAccent(raw == null ? fallback : raw, Map.of()));
    }

    /**
     * {@code %accent%} is the theme's accent in every text, so {@code <%accent%>} colours like
     * {@code <accent>}; a value the caller passes (as Alerts does) wins.
     */
    private Map<String, ?> withAccent(String raw, Map<String, ?> values) {
        if (values == null) values = Map.of();
        if (raw == null || !raw.contains("%accent%") || values.containsKey("accent")) return values;
        Map<String, Object> filled = new HashMap<>(values);
        filled.put("accent", plugin.theme().current().accent());
        return filled;
    }
}
