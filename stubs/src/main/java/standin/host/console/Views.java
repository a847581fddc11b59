// Stand-in host: click and close on the open inventory, show (what a player sees and was sent),
// pack (the client's resource-pack status) and complete (tab completions).
package standin.host.console;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;

import standin.host.HostPlayer;
import standin.host.HostServer;

/**
 * Turns console commands into a player's clicks and views: click and pack fire the events a server
 * would, and show prints the player's state, open inventory, sidebar, visible text displays and
 * the newest recorded packets, with entity movement counted rather than listed.
 */
final class Views {

    private static final int RECENT = 15;
    /** Entity movement, which a walking NPC sends every tick: counted by `show`, not listed. */
    private static final Pattern MOVEMENT = Pattern.compile(
            "^\\[packet [^]]+] (REL_ENTITY_MOVE|ENTITY_LOOK|ENTITY_HEAD_ROTATION|ENTITY_TELEPORT) ");

    private final HostServer server;

    Views(HostServer server) {
        this.server = server;
    }

    static String where(Location at) {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f (yaw %.1f, pitch %.1f)", at.getWorld().getName(),
                at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
    }

    void click(HostPlayer p, int slot, String mode) {
        ClickType type;
        try {
            type = ClickType.valueOf(mode.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new Console.UsageException("click type must be left, right, shift_left or shift_right");
        }
        boolean cancelled = server.click(p, slot, type).isCancelled();
        server.print("[click " + p.getName() + "] slot " + slot + " " + type + (cancelled ? " (cancelled by a plug-in)" : ""));
    }

    void close(HostPlayer p) {
        server.closeInventory(p);
    }

    void show(HostPlayer p) {
        String tag = "[show " + p.getName() + "] ";
        server.print(tag + "at " + where(p.getLocation()) + ", uuid " + p.getUniqueId());
        server.print(tag + String.format(Locale.ROOT, "health %.1f, %s, %s, on ground %s, sprinting %s, fall %.2f, entity id %d",
                p.getHealth(), p.getGameMode(), p.isOp() ? "op" : "not op", p.isOnGround(), p.isSprinting(),
                p.getFallDistance(), p.getEntityId()));
        server.print(tag + "held slot " + p.getInventory().getHeldItemSlot() + ": "
                + item(p.getInventory().getItemInMainHand()) + ", off hand: " + item(p.getInventory().getItemInOffHand()));

        InventoryView view = p.getOpenInventory();
        Inventory top = view.getTopInventory();
        if (top.getType().name().equals("CRAFTING")) {
            server.print(tag + "no inventory open");
        } else {
            server.print(tag + "open inventory \"" + view.getTitle() + "\" (" + top.getSize() + " slots)");
            for (int i = 0; i < top.getSize(); i++) {
                ItemStack it = top.getItem(i);
                if (it != null && !it.getType().isAir()) server.print(tag + "  [" + i + "] " + describe(it));
            }
        }

        Objective side = p.getScoreboard().getObjective(DisplaySlot.SIDEBAR);
        if (side != null) {
            server.print(tag + "sidebar \"" + side.getDisplayName() + "\"");
            List<Score> scores = new ArrayList<>();
            for (String entry : p.getScoreboard().getEntries()) {
                if (side.getScore(entry).isScoreSet()) scores.add(side.getScore(entry));
            }
            scores.sort(Comparator.comparingInt(Score::getScore).reversed());
            for (Score s : scores) server.print(tag + "  " + s.getEntry() + " (" + s.getScore() + ")");
        }
        // Text displays he can see, such as the /oai prob hologram only its watcher is shown.
        for (Entity e : p.getWorld().getEntities()) {
            if (e instanceof TextDisplay d && p.canSee(e)) {
                server.print(tag + "display " + e.getEntityId() + " at " + where(e.getLocation()) + ": \""
                        + String.valueOf(d.getText()).replace("\n", " / ") + "\"");
            }
        }
        server.print(tag + "action bar: " + (p.lastActionBar() == null ? "(none)" : p.lastActionBar()));

        List<String> recent = new ArrayList<>();
        int moves = 0;
        for (String line : p.received()) {
            if (MOVEMENT.matcher(line).find()) moves++;
            else recent.add(line);
        }
        server.print(tag + "sent lately (besides " + moves + " entity movement packets):");
        for (String line : recent.subList(Math.max(0, recent.size() - RECENT), recent.size())) {
            server.print(tag + "  " + line);
        }
    }

    private static String item(ItemStack it) {
        return it == null || it.getType().isAir() ? "empty" : it.getType() + " x" + it.getAmount();
    }

    /** E.g. `CLOCK x1 "Updates" lore: up to date | nothing staged`. */
    private static String describe(ItemStack it) {
        ItemMeta meta = it.getItemMeta();
        String name = meta != null && meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "";
        String lore = meta != null && meta.hasLore() ? " lore: " + String.join(" | ", meta.getLore()) : "";
        return item(it) + name + lore;
    }

    /** The status the client reports for the last pack offered. */
    void pack(HostPlayer p, String status) {
        PlayerResourcePackStatusEvent.Status s;
        try {
            s = PlayerResourcePackStatusEvent.Status.valueOf(status.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new Console.UsageException("unknown status; e.g. ACCEPTED, SUCCESSFULLY_LOADED, DECLINED");
        }
        var offers = p.packOffers();
        // A real client reports a status only for a pack it was offered; here the event is fired
        // even when none was offered, under a fresh random id.
        UUID id = offers.isEmpty() ? UUID.randomUUID() : offers.get(offers.size() - 1);
        server.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(p, id, s));
        server.print("[pack " + p.getName() + "] " + s + (offers.isEmpty() ? " (no pack was offered)" : ""));
    }

    void complete(HostPlayer p, String partial) {
        var sender = p != null ? p : server.getConsoleSender();
        List<String> s = server.tabComplete(sender, partial.startsWith("/") ? partial.substring(1) : partial);
        server.print("[complete " + sender.getName() + "] " + (s.isEmpty() ? "(no suggestions)" : String.join(" ", s)));
    }
}
