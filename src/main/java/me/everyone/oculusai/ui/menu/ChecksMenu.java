/*
 * Lists every registered check in a 45-slot menu, showing each one's enabled state from the config
 * along with its localised name and description. Each check item has two actions: the first flips
 * the check's enabled key through setEnabled(), which saves, calls reloadEverything() and
 * refreshes this menu; the second opens CheckSettingsMenu for that check. A header reports the
 * check count and whether analysis is on, a barrier item appears when no checks are registered,
 * and the back arrow returns to DashboardMenu.
 */
package me.everyone.oculusai.ui.menu;

import java.util.List;
import java.util.Map;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.check.Check;
import me.everyone.oculusai.ui.gui.Menu;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Every detection as one item: left click switches it on or off, right click
 * opens its settings.
 */
public final class ChecksMenu extends Menu {

    private static final int SLOT_HEADER = 4, SLOT_BACK = 40;

    public ChecksMenu(OculusAI plugin, Player viewer) {
        super(plugin, viewer);
    }

    @Override
    protected String title() {
        return plugin.theme().title(plugin.lang().text("checks-menu.title"));
    }

    @Override
    protected int size() {
        return 45;
    }

    @Override
    protected void build() {
        List<Check> checks = plugin.checks().all();

        set(SLOT_HEADER, item(Material.COMPARATOR, plugin.lang().text("checks-menu.header"),
                List.of(plugin.lang().text("checks-menu.registered",
                                Map.of("value", Integer.toString(checks.size()))),
                        plugin.lang().text(plugin.config().analysisEnabled()
                                ? "checks-menu.analysis-on" : "checks-menu.analysis-off"),
                        "",
                        plugin.lang().text("checks-menu.hint"))));

        // Up to seven checks are placed with centred(2, count); beyond that grid() supplies the
        // slots, and the loop stops at whichever runs out first.
        int[] slots = checks.size() <= 7 ? centred(2, checks.size()) : grid();
        for (int i = 0; i < checks.size() && i < slots.length; i++) {
            Check check = checks.get(i);
            boolean enabled = enabled(check);
            ItemStack icon = item(icon(check),
                    plugin.lang().textOr("check.name." + check.id(), check.id()),
                    List.of(plugin.lang().text(enabled ? "checks-menu.state-on" : "checks-menu.state-off"),
                            plugin.lang().textOr("check.desc." + check.id(),
                                    plugin.lang().text("checks-menu.no-description")),
                            "",
                            plugin.lang().text("checks-menu.left"),
                            plugin.lang().text("checks-menu.right")));
            // Each lambda captures this iteration's check and its enabled value, so the first
            // action writes the opposite of the state shown on the item.
            toggle(slots[i], icon,
                    () -> setEnabled(check, !enabled),
                    () -> new CheckSettingsMenu(plugin, viewer, check.id()).open());
        }
        // Slot 22 is the middle of the 45-slot inventory (row 2, column 4), where the empty notice
        // stands in for the list.
        if (checks.isEmpty()) {
            set(22, item(Material.BARRIER, plugin.lang().text("checks-menu.empty"),
                    List.of(plugin.lang().text("checks-menu.empty-hint"))));
        }

        button(SLOT_BACK, item(Material.ARROW, plugin.lang().text("checks-menu.back"),
                List.of(plugin.lang().text("checks-menu.back-hint"))),
                () -> new DashboardMenu(plugin, viewer).open());
    }

    private boolean enabled(Check check) {
        // A check whose enabled key is missing counts as enabled.
        return plugin.getConfig().getBoolean(check.enabledPath(), true);
    }

    /**
     * Writes the value, saves the file, runs reloadEverything() and only then refreshes the items.
     */
    private void setEnabled(Check check, boolean value) {
        plugin.getConfig().set(check.enabledPath(), value);
        plugin.saveConfig();
        plugin.reloadEverything();
        refresh();
    }

    private Material icon(Check check) {
        return switch (check.id()) {
            case "aim" -> Material.ENDER_EYE;
            case "wall" -> Material.IRON_DOOR;
            case "hitbox" -> Material.ARMOR_STAND;
            case "crystal" -> Material.END_CRYSTAL;
            case "crystalpredict" -> Material.FIRE_CHARGE;
            default -> Material.PAPER;
        };
    }
}
