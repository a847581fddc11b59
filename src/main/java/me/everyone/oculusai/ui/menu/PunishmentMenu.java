/*
 * Edits the punishment section of the config from a 36-slot menu. build() reads the current
 * settings once through plugin.config(), then lays out the animation choices, the punishment and
 * strip toggles, the ban threshold stepper, a read-only line showing the ban command, and a back
 * arrow to DashboardMenu. Every action writes one config key and then calls save(), which saves
 * the file, runs reloadEverything() and refreshes the menu. Long commands are cut to a fixed width
 * by shorten() before they are shown.
 */
package me.everyone.oculusai.ui.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.check.punishment.Animations;
import me.everyone.oculusai.ui.gui.Menu;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Pick the punishment animation, toggle punishment and stripping, and set the ban threshold. */
public final class PunishmentMenu extends Menu {

    private static final int SLOT_HEADER = 4;
    /**
     * Animations sit in a single row of seven slots, so any animation beyond the seventh in
     * Animations.ALL gets no button.
     */
    private static final int[] ANIMATION_SLOTS = {10, 11, 12, 13, 14, 15, 16};
    private static final int SLOT_ENABLED = 19, SLOT_STRIP = 20;
    private static final int SLOT_BAN_AFTER = 24, SLOT_BAN_WITH = 25;
    private static final int SLOT_BACK = 31;

    public PunishmentMenu(OculusAI plugin, Player viewer) {
        super(plugin, viewer);
    }

    @Override
    protected String title() {
        return plugin.theme().title(plugin.lang().text("punish-menu.title"));
    }

    @Override
    protected int size() {
        return 36;
    }

    @Override
    protected void build() {
        boolean enabled = plugin.config().punishmentEnabled();
        boolean strip = plugin.config().punishmentStrip();
        String current = plugin.config().punishmentAnimation();
        int banAfter = plugin.config().punishmentBanAfter();

        set(SLOT_HEADER, item(Material.IRON_SWORD, plugin.lang().text("punish-menu.header"),
                List.of(
                        plugin.lang().text(enabled ? "punish-menu.state-on" : "punish-menu.state-off"),
                        plugin.lang().text("punish-menu.command", Map.of("value", command())))));

        // The animation whose id equals the configured value is marked as chosen; all the others
        // get the pick hint.
        for (int i = 0; i < Animations.ALL.size() && i < ANIMATION_SLOTS.length; i++) {
            String id = Animations.ALL.get(i);
            boolean chosen = id.equals(current);
            List<String> lore = new ArrayList<>();
            lore.add(plugin.lang().text(chosen ? "punish-menu.animation-chosen"
                    : "punish-menu.animation-pick"));
            if (id.equals("random")) {
                lore.add("");
                lore.add(plugin.lang().text("punish-menu.random-note"));
            }
            // The ascend entry carries an extra note only while stripping is turned off.
            if (id.equals("ascend") && !strip) {
                lore.add("");
                lore.add(plugin.lang().text("punish-menu.ascend-needs-strip"));
            }
            ItemStack icon = item(icon(id), plugin.lang().textOr("kickanim." + id, id), lore);
            int slot = ANIMATION_SLOTS[i];
            button(slot, icon, () -> choose(id));
        }

        // flip() receives the state read at build time and writes its negation; the icon switches
        // between a redstone torch and a lever to show that state.
        button(SLOT_ENABLED, item(enabled ? Material.REDSTONE_TORCH : Material.LEVER,
                        plugin.lang().text("punish-menu.enabled.name"),
                        List.of(plugin.lang().text(enabled ? "punish-menu.state-on"
                                : "punish-menu.state-off"))),
                () -> flip("punishment.enabled", enabled));

        button(SLOT_STRIP, item(strip ? Material.HOPPER : Material.CHEST,
                        plugin.lang().text("punish-menu.strip.name"),
                        List.of(
                                plugin.lang().text(strip ? "punish-menu.state-on"
                                        : "punish-menu.state-off"),
                                plugin.lang().text("punish-menu.strip.line1"))),
                () -> flip("punishment.strip", strip));

        // Ban threshold: left/right step it, shift for bigger jumps; 0 = no ban.
        button(SLOT_BAN_AFTER, item(banAfter > 0 ? Material.BARRIER : Material.PAPER,
                        plugin.lang().text("punish-menu.ban.name"),
                        List.of(
                                banAfter > 0 ? plugin.lang().text("punish-menu.ban.after",
                                        Map.of("value", Integer.toString(banAfter)))
                                        : plugin.lang().text("punish-menu.ban.none"),
                                "",
                                plugin.lang().text("punish-menu.ban.left"),
                                plugin.lang().text("punish-menu.ban.right"),
                                plugin.lang().text("punish-menu.ban.shift"))),
                click -> {
                    // Shift makes the step five instead of one and a right click steps down, with
                    // the result clamped to 0..100; for example 3 with shift and right click gives
                    // max(0, -2) = 0, which the item shows as no ban.
                    int step = click.shift() ? 5 : 1;
                    int next = Math.max(0, Math.min(100, banAfter
                            + (click.right() ? -step : step)));
                    plugin.getConfig().set("punishment.ban-after", next);
                    save();
                });
        set(SLOT_BAN_WITH, item(Material.WRITABLE_BOOK, plugin.lang().text("punish-menu.ban.command-name"),
                List.of(plugin.lang().text("punish-menu.ban.with",
                        Map.of("value", banCommand())))));

        // The back button returns to the dashboard, not to the settings hub.
        button(SLOT_BACK, item(Material.ARROW, plugin.lang().text("shared.back"), null),
                () -> new DashboardMenu(plugin, viewer).open());
    }

    private void choose(String id) {
        plugin.getConfig().set("punishment.animation", id);
        save();
    }

    private void flip(String path, boolean current) {
        plugin.getConfig().set(path, !current);
        save();
    }

    private void save() {
        plugin.saveConfig();
        plugin.reloadEverything();
        refresh();
    }

    private String command() {
        String command = plugin.config().punishmentCommand();
        // A null or blank command shows the "none" text instead of an empty line.
        return command == null || command.isBlank()
                ? plugin.lang().text("punish-menu.command-none") : shorten(command);
    }

    private String banCommand() {
        String command = plugin.config().punishmentBanCommand();
        // A null or blank ban command shows the "vanilla" text.
        return command == null || command.isBlank()
                ? plugin.lang().text("punish-menu.ban.vanilla") : shorten(command);
    }

    private static String shorten(String command) {
        // Commands of up to 28 characters are shown whole; longer ones keep their first 25
        // characters plus "...", so a 40-character command is shown as 28 characters.
        return command.length() <= 28 ? command : command.substring(0, 25) + "...";
    }

    private static Material icon(String animation) {
        return switch (animation) {
            case "random" -> Material.ENDER_PEARL;
            case "explode" -> Material.TNT;
            case "firework" -> Material.FIREWORK_ROCKET;
            case "wither" -> Material.WITHER_SKELETON_SKULL;
            case "lightning" -> Material.BLAZE_ROD;
            case "ascend" -> Material.FEATHER;
            // Animation ids not listed here are shown with a barrier icon.
            default -> Material.BARRIER;
        };
    }
}
