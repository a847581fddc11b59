package me.everyone.oculusai.ui.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.network.ApiClient;
import me.everyone.oculusai.ui.gui.Menu;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The hub every other menu's back button returns to: the service's state and active model, the
 * update state, and one entry per section.
 */
public final class DashboardMenu extends Menu {

    /** Header at the centre of row 0; service and update state either side of row 1's centre. */
    private static final int SLOT_HEADER = 4, SLOT_SERVICE = 11, SLOT_UPDATE = 15;
    /** The five entries are spread over row 3. */
    private static final int ENTRY_ROW = 3;

    public DashboardMenu(OculusAI plugin, Player viewer) {
        super(plugin, viewer);
    }

    @Override
    protected String title() {
        return plugin.theme().title(plugin.lang().text("dashboard.title"));
    }

    @Override
    protected int size() {
        return 45;
    }

    @Override
    protected void build() {
        set(SLOT_HEADER, item(Material.ENDER_EYE, plugin.lang().text("dashboard.header.name"),
                List.of(plugin.lang().text("dashboard.header.version", Map.of(
                                "version", plugin.buildVersion(),
                                "flavour", plugin.buildFlavour())),
                        plugin.lang().text(plugin.config().analysisEnabled()
                                ? "dashboard.header.analysis-on" : "dashboard.header.analysis-off"))));

        set(SLOT_SERVICE, service());
        set(SLOT_UPDATE, update());

        int[] slots = centred(ENTRY_ROW, 5);
        button(slots[0], entry(Material.BOOK, "journal"), () -> new JournalMenu(plugin, viewer).open());
        button(slots[1], entry(Material.SHIELD, "checks"), () -> new ChecksMenu(plugin, viewer).open());
        button(slots[2], entry(Material.COMPARATOR, "settings"),
                () -> new SettingsMenu(plugin, viewer).open());
        button(slots[3], entry(Material.IRON_SWORD, "punish"),
                () -> new PunishmentMenu(plugin, viewer).open());
        button(slots[4], entry(Material.CHEST, "sessions"),
                () -> new SessionsMenu(plugin, viewer).open());
    }

    private ItemStack service() {
        // Without an api.key nothing is asked of the service, so reachability says nothing then.
        String state = !plugin.config().hasApiKey() ? "dashboard.service.no-key"
                : plugin.api().reachable() ? "dashboard.service.online" : "dashboard.service.offline";
        Material icon = !plugin.config().hasApiKey() ? Material.BARRIER
                : plugin.api().reachable() ? Material.EMERALD : Material.REDSTONE;
        // The active model is shown by its command name, as /ai ml change lists it; "-" when the
        // service named none of the allowed models.
        String model = "-";
        for (ApiClient.ModelChoice choice : plugin.api().allowedModels()) {
            if (choice.id().equals(plugin.api().activeModelId())) {
                model = choice.command();
            }
        }
        return item(icon, plugin.lang().text("dashboard.service.name"), List.of(
                plugin.lang().text(state),
                plugin.lang().text("dashboard.service.model", Map.of("value", model)),
                plugin.lang().text("dashboard.service.url", Map.of("value", plugin.config().apiUrl()))));
    }

    private ItemStack update() {
        List<String> lore = new ArrayList<>();
        for (String line : plugin.updates().describe()) {
            lore.add(plugin.lang().text("dashboard.update.line", Map.of("value", line)));
        }
        return item(Material.CLOCK, plugin.lang().text("dashboard.update.name"), lore);
    }

    /** Needs dashboard.&lt;key&gt;.name and .hint lang entries, e.g. dashboard.sessions.hint. */
    private ItemStack entry(Material material, String key) {
        return item(material, plugin.lang().text("dashboard." + key + ".name"),
                List.of(plugin.lang().text("dashboard." + key + ".hint"), "",
                        plugin.lang().text("shared.click-open")));
    }
}
