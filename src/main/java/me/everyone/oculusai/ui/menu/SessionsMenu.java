package me.everyone.oculusai.ui.menu;

import java.util.List;
import java.util.Map;

import me.everyone.oculusai.OculusAI;
import me.everyone.oculusai.network.ApiClient;
import me.everyone.oculusai.ui.gui.Menu;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The aim dataset sessions the service has stored, one item per player and label; a click
 * deletes that player's windows of that label. The list is asked of the service when the menu
 * opens and again after each delete, and the menu redraws when the answer arrives.
 */
public final class SessionsMenu extends Menu {

    private static final int SLOT_HEADER = 4, SLOT_STATE = 22, SLOT_BACK = 49;

    /** The service's last answer; null while asking or when it did not answer. */
    private List<ApiClient.StoredSession> sessions;
    /**
     * Asked once per open and once per delete: a service that fails at once answers inside
     * build(), and the redraw that follows must not ask again.
     */
    private boolean asked;
    private boolean asking;
    /** Set while a delete is in flight, so a second click on the same item deletes nothing. */
    private boolean deleting;

    public SessionsMenu(OculusAI plugin, Player viewer) {
        super(plugin, viewer);
    }

    @Override
    protected String title() {
        return plugin.theme().title(plugin.lang().text("sessions.title"));
    }

    @Override
    protected int size() {
        return 54;
    }

    @Override
    protected void build() {
        if (!asked) {
            ask();
        }
        set(SLOT_HEADER, item(Material.CHEST, plugin.lang().text("sessions.header"),
                List.of(plugin.lang().text("sessions.count", Map.of("value",
                                sessions == null ? "-" : Integer.toString(sessions.size()))),
                        "", plugin.lang().text("sessions.hint"))));

        if (sessions == null) {
            set(SLOT_STATE, item(asking ? Material.CLOCK : Material.BARRIER,
                    plugin.lang().text(asking ? "sessions.loading" : "sessions.failed"), null));
        } else if (sessions.isEmpty()) {
            set(SLOT_STATE, item(Material.BARRIER, plugin.lang().text("sessions.empty"), null));
        } else {
            // Sessions past the 28 grid slots get no item until earlier ones are deleted.
            int[] slots = grid();
            for (int i = 0; i < sessions.size() && i < slots.length; i++) {
                ApiClient.StoredSession session = sessions.get(i);
                String name = session.name() == null || session.name().isBlank()
                        ? session.uuid() : session.name();
                button(slots[i], item("cheater".equals(session.label()) ? Material.REDSTONE
                                        : Material.EMERALD,
                                plugin.lang().text("sessions.entry.name", Map.of("player", name)),
                                List.of(plugin.lang().text("sessions.entry.label",
                                                Map.of("value", session.label())),
                                        plugin.lang().text("sessions.entry.windows",
                                                Map.of("value", Integer.toString(session.windows()))),
                                        "", plugin.lang().text("sessions.entry.delete"))),
                        () -> delete(session, name));
            }
        }

        button(SLOT_BACK, item(Material.ARROW, plugin.lang().text("shared.back"), null),
                () -> new DashboardMenu(plugin, viewer).open());
    }

    private void ask() {
        asked = true;
        asking = true;
        plugin.api().sessions().whenComplete((list, failure) ->
                plugin.platform().onEntity(viewer, () -> {
                    asking = false;
                    sessions = failure == null ? list : null;
                    refresh();
                }));
    }

    private void delete(ApiClient.StoredSession session, String name) {
        if (deleting) {
            return;
        }
        deleting = true;
        plugin.datasets().remove(session.uuid(), session.label()).whenComplete((removed, failure) ->
                plugin.platform().onEntity(viewer, () -> {
                    deleting = false;
                    Map<String, String> fill = Map.of("player", name, "label", session.label(),
                            "value", removed == null ? "0" : Integer.toString(removed));
                    viewer.sendMessage(plugin.config().prefix() + plugin.lang().text(
                            failure == null && removed != null ? "sessions.deleted" : "sessions.refused",
                            fill));
                    // Asked again rather than dropping the item here, so the screen shows what the
                    // service now holds.
                    sessions = null;
                    ask();
                    refresh();
                }));
    }
}
