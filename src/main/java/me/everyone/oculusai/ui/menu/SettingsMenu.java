/*
 * Shows a 27-slot hub with three quick switches (analysis, test mode, punishment) and an entry
 * into ChecksMenu. Each switch is drawn by toggleItem() from the state read through
 * plugin.config() and handed to toggleButton() together with the config path it acts on. The
 * checks entry shows the number of registered checks and opens ChecksMenu on click, and the back
 * arrow returns to DashboardMenu.
 */
package me.everyone.oculusai.ui.menu;

import java.util.List;
import java.util.Map;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.ui.gui.Menu;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The settings hub: an entry into the checks menu plus a few quick switches. */
public final class SettingsMenu extends Menu {

    private static final int SLOT_ANALYSIS = 10, SLOT_CHECKS = 12, SLOT_TEST = 14,
            SLOT_PUNISH = 16, SLOT_BACK = 22;

    public SettingsMenu(OculusAI plugin, Player viewer) {
        super(plugin, viewer);
    }

    @Override
    protected String title() {
        return plugin.theme().title(plugin.lang().text("settings.title"));
    }

    @Override
    protected int size() {
        return 27;
    }

    @Override
    protected void build() {
        // Quick switches: click to flip, no sub-menu needed.
        toggleButton(SLOT_ANALYSIS,
                toggleItem(Material.COMPARATOR, "analysis", plugin.config().analysisEnabled()),
                "analysis.enabled", true);

        // Single-click entry into the checks sub-menu.
        button(SLOT_CHECKS, item(Material.SHIELD, plugin.lang().text("settings.checks.name"),
                List.of(
                        plugin.lang().text("settings.checks.count",
                                Map.of("value", Integer.toString(plugin.checks().all().size()))),
                        plugin.lang().text("settings.checks.click"))),
                () -> new ChecksMenu(plugin, viewer).open());

        // The final argument passed to toggleButton is true for the analysis and test-mode
        // switches and false for the punishment switch.
        toggleButton(SLOT_TEST,
                toggleItem(Material.LEVER, "test", plugin.config().checkTestMode()),
                "checks.test-mode", true);
        toggleButton(SLOT_PUNISH,
                toggleItem(Material.IRON_SWORD, "punish", plugin.config().punishmentEnabled()),
                "punishment.enabled", false);

        button(SLOT_BACK, item(Material.ARROW, plugin.lang().text("settings.back"),
                List.of(plugin.lang().text("settings.hint"))),
                () -> new DashboardMenu(plugin, viewer).open());
    }

    /** A settings toggle's display: name, current state, description, click hint. */
    private ItemStack toggleItem(Material material, String key, boolean value) {
        // All four text lines come from keys built as "settings.<key>.…"; for example key "punish"
        // with value true reads "settings.punish.name", "settings.punish.enabled" and
        // "settings.punish.hint", with a blank spacer before the hint.
        return item(material, plugin.lang().text("settings." + key + ".name"),
                List.of(
                        plugin.lang().text("settings." + key + (value ? ".enabled" : ".disabled")),
                        "",
                        plugin.lang().text("settings." + key + ".hint"),
                        plugin.lang().text("shared.click-toggle")));
    }
}
