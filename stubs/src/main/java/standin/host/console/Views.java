// Stand-in host: the console's menu and state commands. `click` and `close` act on the player's
// open inventory (InventoryClickEvent / InventoryCloseEvent through the host's server), `show`
// prints what a player would see (place, health, game mode, the open inventory with each item's
// name and lore, the sidebar, the last action bar, the lines last sent to him), `pack` fires the
// resource-pack status event for the last pack offered, and `complete` prints the tab completions
// of a partial command line.
package standin.host.console;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

import standin.host.HostPlayer;
import standin.host.HostServer;

/** click, close, show, pack and complete. */
final class Views {

    /** How many of the lines last sent to a player `show` prints. */
    private static final int RECENT = 15;
    /** The entity movement packets `show` counts instead of listing. */
    private static final Pattern MOVEMENT = Pattern.compile("^\\[packet [^]]+] (REL_ENTITY_MOVE"
            + "|REL_ENTITY_MOVE_LOOK|ENTITY_LOOK|ENTITY_HEAD_ROTATION|ENTITY_TELEPORT) ");

    private final HostServer server;

    Views(HostServer server) {
        this.server = server;
    }

    static String where(Location at) {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f (yaw %.1f, pitch %.1f)",
                at.getWorld() == null ? "?" : at.getWorld().getName(),
                at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
    }

    void click(HostPlayer p, int slot, String mode) {
        ClickType type;
        try {
            type = ClickType.valueOf(mode.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new Console.UsageException("click type must be left, right, shift_left or shift_right");
        }
        InventoryView view = p.getOpenInventory();
        if (view == null || view.getTopInventory() == null) {
            throw new Console.UsageException(p.getName() + " has no inventory open");
        }
        InventoryClickEvent event = server.click(p, slot, type);
        server.print("[click " + p.getName() + "] slot " + slot + " " + type
                + (event != null && event.isCancelled() ? " (cancelled by a plug-in)" : ""));
    }

    void close(HostPlayer p) {
        server.closeInventory(p);
        server.print("[close " + p.getName() + "] inventory closed");
    }

    void show(HostPlayer p) {
        String tag = "[show " + p.getName() + "] ";
        server.print(tag + "at " + where(p.getLocation()));
        server.print(tag + String.format(Locale.ROOT,
                "health %.1f, %s, %s, on ground %s, sprinting %s, fall distance %.2f, entity id %d",
                p.getHealth(), p.getGameMode(), p.isOp() ? "op" : "not op", p.isOnGround(),
                p.isSprinting(), p.getFallDistance(), p.getEntityId()));
        ItemStack hand = p.getInventory().getItemInMainHand();
        ItemStack off = p.getInventory().getItemInOffHand();
        server.print(tag + "held slot " + p.getInventory().getHeldItemSlot() + ": " + item(hand)
                + ", off hand: " + item(off));

        InventoryView view = p.getOpenInventory();
        Inventory top = view == null ? null : view.getTopInventory();
        if (top == null || top == p.getInventory()
                || top.getType().name().equals("CRAFTING")) {
            server.print(tag + "no inventory open");
        } else {
            server.print(tag + "open inventory \"" + view.getTitle() + "\" (" + top.getSize()
                    + " slots)");
            for (int i = 0; i < top.getSize(); i++) {
                ItemStack it = top.getItem(i);
                if (it == null || it.getType().isAir()) continue;
                server.print(tag + "  [" + i + "] " + describe(it));
            }
        }

        Scoreboard board = p.getScoreboard();
        Objective side = board == null ? null : board.getObjective(DisplaySlot.SIDEBAR);
        if (side == null) {
            server.print(tag + "no sidebar");
        } else {
            server.print(tag + "sidebar \"" + side.getDisplayName() + "\"");
            List<Score> scores = new ArrayList<>();
            for (String entry : board.getEntries()) {
                Score s = side.getScore(entry);
                if (s.isScoreSet()) scores.add(s);
            }
            scores.sort(Comparator.comparingInt(Score::getScore).reversed());
            for (Score s : scores) server.print(tag + "  " + s.getEntry() + " (" + s.getScore() + ")");
        }

        // Text displays he can see, such as the /oai prob hologram only its watcher is shown.
        for (Entity e : p.getWorld().getEntities()) {
            if (e instanceof TextDisplay display && !e.isDead() && p.canSee(e)) {
                Location at = e.getLocation();
                server.print(tag + String.format(Locale.ROOT, "display %d at %s %.2f %.2f %.2f: \"%s\"",
                        e.getEntityId(), at.getWorld().getName(), at.getX(), at.getY(), at.getZ(),
                        HostServer.strip(display.getText()).replace("\n", " / ")));
            }
        }

        String bar = p.lastActionBar();
        server.print(tag + "action bar: " + (bar == null ? "(none)" : bar));
        // Entity movement (an NPC walking sends several packets a tick) would push everything
        // else out of the list, so it is counted rather than listed.
        List<String> recent = new ArrayList<>();
        int moves = 0;
        for (String line : p.received()) {
            if (MOVEMENT.matcher(line).find()) moves++;
            else recent.add(line);
        }
        int from = Math.max(0, recent.size() - RECENT);
        server.print(tag + "last " + (recent.size() - from) + " lines sent to " + p.getName()
                + " (besides " + moves + " entity movement packets):");
        for (String line : recent.subList(from, recent.size())) server.print(tag + "  " + line);
    }


    private static String item(ItemStack it) {
        return it == null || it.getType().isAir() ? "empty" : it.getType() + " x" + it.getAmount();
    }

    /** Material, amount, display name and lore, e.g. `CLOCK x1 "Checks" lore: Toggle | Click`. */
    private static String describe(ItemStack it) {
        StringBuilder sb = new StringBuilder(item(it));
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) sb.append(" \"").append(meta.getDisplayName()).append('"');
            if (meta.hasLore() && meta.getLore() != null) {
                sb.append(" lore: ").append(String.join(" | ", meta.getLore()));
            }
        }
        return sb.toString();
    }

    /** `pack`: the status the client reports for the last pack offered to the player. */
    void pack(HostPlayer p, String status) {
        PlayerResourcePackStatusEvent.Status s;
        try {
            s = PlayerResourcePackStatusEvent.Status.valueOf(status.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            StringBuilder all = new StringBuilder();
            for (var v : PlayerResourcePackStatusEvent.Status.values()) all.append(' ').append(v);
            throw new Console.UsageException("status must be one of:" + all);
        }
        var offers = p.packOffers();
        UUID id = offers.isEmpty() ? UUID.randomUUID() : offers.get(offers.size() - 1).id();
        server.getPluginManager().callEvent(new PlayerResourcePackStatusEvent(p, id, s));
        server.print("[pack " + p.getName() + "] status " + s
                + (offers.isEmpty() ? " (no pack was offered)" : " for pack " + id));
    }

    /** `complete`: the suggestions for a partial command line, as the client would list them. */
    void complete(HostPlayer p, String partial) {
        CommandSender sender = p != null ? p : server.getConsoleSender();
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        List<String> suggestions = server.tabComplete(sender, line);
        server.print("[complete " + sender.getName() + "] " + (suggestions == null || suggestions.isEmpty()
                ? "(no suggestions)" : String.join(" ", suggestions)));
    }
}
