package me.everyone.oculusai.config;

import java.io.File;
import java.util.List;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.core.Service;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The line layouts of the live displays that config.yml does not hold: the action bar and
 * hologram of {@code /oai prob}, and the test arena's sidebar. They live in {@code hud.yml}, copied
 * to the plugin folder on first start so they can be edited and reloaded; a layout missing there
 * comes from the copy in the jar.
 *
 * <p>Every layout is a raw template (tags and {@code %placeholders%}); the display fills and parses
 * it with {@code Msg.parse(template, values)}, since only it knows the values.
 */
public final class HudConfig implements Service {

    private static final String FILE = "hud.yml";

    private final OculusAI plugin;
    private volatile YamlConfiguration own;
    private volatile YamlConfiguration bundled = new YamlConfiguration();

    public HudConfig(OculusAI plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        Language.saveOnce(plugin, FILE);
        load();
    }

    @Override
    public void reload() {
        load();
    }

    private void load() {
        File file = new File(plugin.getDataFolder(), FILE);
        own = file.isFile() ? YamlConfiguration.loadConfiguration(file) : null;
        bundled = Language.readBundled(plugin, FILE, "the displays show no lines");
    }

    /**
     * The default action-bar line, used while {@code display.actionbar} in config.yml is blank.
     * Placeholders as for {@link #hologram()}.
     */
    public String actionBar() {
        return line("actionbar");
    }

    /**
     * The hologram's lines, top first. Placeholders: %player%, %probability%, %buffer%, %max%,
     * %recent%, %average%, %windows%, %crystal%, %crystal_buffer%.
     */
    public List<String> hologram() {
        return lines("hologram");
    }

    /** The arena sidebar's title. */
    public String sidebarTitle() {
        return line("sidebar.title");
    }

    /**
     * The arena sidebar's lines, top first; a blank one is a spacer. Placeholders: %player%,
     * %probability%, %buffer%, %max%, %model%, %npcs%, %online%.
     */
    public List<String> sidebar() {
        return lines("sidebar.lines");
    }

    private String line(String path) {
        YamlConfiguration file = own;
        String value = file == null ? null : file.getString(path);
        if (value == null) value = bundled.getString(path);
        return value == null ? "" : value;
    }

    /** A list the server's file holds wins whole; an empty or absent one takes the jar's. */
    private List<String> lines(String path) {
        YamlConfiguration file = own;
        List<String> value = file == null ? List.of() : file.getStringList(path);
        if (value.isEmpty()) value = bundled.getStringList(path);
        return List.copyOf(value);
    }
}
