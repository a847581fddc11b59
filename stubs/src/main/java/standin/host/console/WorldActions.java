// Stand-in host: the console's world actions, as a server carries them out. `setblock` sets a
// block; `hold` puts a full stack in a hotbar slot and, when the held slot changes, fires
// PlayerItemHeldEvent; `use` right-clicks a block with the held item (PlayerInteractEvent
// RIGHT_CLICK_BLOCK, then: an end crystal on obsidian or bedrock spawns one, whose SPAWN_ENTITY
// packet goes to the world's players; glowstone charges a respawn anchor; a charged anchor outside
// the Nether explodes; a block item is placed on top, with BlockPlaceEvent, cancellable); `break`
// fires BlockBreakEvent and, unless cancelled, clears the block.
package standin.host.console;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import standin.host.HostPlayer;
import standin.host.HostServer;

/** setblock, hold, use and break. */
final class WorldActions {

    /** The off hand's slot number in a player's inventory. */
    private static final int OFF_HAND_SLOT = 40;
    /** A server ignores block clicks farther than this from the eyes (1.20.4: 4.5 reach + 1.5). */
    private static final double BLOCK_REACH = 6.0;

    private final HostServer server;
    private final Combat combat;

    WorldActions(HostServer server, Combat combat) {
        this.server = server;
        this.combat = combat;
    }

    static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new Console.UsageException("unknown material " + name);
        return m;
    }

    void setblock(World world, int x, int y, int z, Material type) {
        world.getBlockAt(x, y, z).setType(type);
        server.print(String.format(Locale.ROOT, "[setblock] %d %d %d in %s is %s", x, y, z,
                world.getName(), type));
    }

    /** `hold`: a full stack of the material in the slot (AIR empties it); the slot is then held. */
    void hold(HostPlayer p, Material type, int slot) {
        PlayerInventory inv = p.getInventory();
        ItemStack item = type.isAir() ? null : new ItemStack(type, Math.max(1, type.getMaxStackSize()));
        String tag = "[hold " + p.getName() + "] ";
        if (slot == OFF_HAND_SLOT) {
            inv.setItemInOffHand(item);
            server.print(tag + "off hand: " + type);
            return;
        }
        if (slot < 0 || slot > 8) throw new Console.UsageException("slot must be 0-8 (40 is the off hand)");
        inv.setItem(slot, item);
        int previous = inv.getHeldItemSlot();
        if (slot != previous) {
            PlayerItemHeldEvent event = new PlayerItemHeldEvent(p, previous, slot);
            server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                server.print(tag + type + " put in slot " + slot
                        + "; the slot change was cancelled, still holding slot " + previous);
                return;
            }
            inv.setHeldItemSlot(slot);
        }
        server.print(tag + "slot " + slot + ": " + type);
    }

    /** `use`: right-click the block's top face with the held item. */
    void use(HostPlayer p, int x, int y, int z) {
        String tag = "[use " + p.getName() + "] ";
        World world = p.getWorld();
        Block block = world.getBlockAt(x, y, z);
        double reach = p.getEyeLocation().toVector()
                .distance(block.getLocation().add(0.5, 0.5, 0.5).toVector());
        if (reach > BLOCK_REACH) {
            server.print(tag + String.format(Locale.ROOT,
                    "block is %.2f blocks away; the server ignores the click", reach));
            return;
        }
        ItemStack held = p.getInventory().getItemInMainHand();
        if (held != null && held.getType().isAir()) held = null;
        PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, held,
                block, BlockFace.UP);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print(tag + "click on " + block.getType() + " cancelled by a plug-in");
            return;
        }
        Material item = held == null ? Material.AIR : held.getType();

        if (block.getType() == Material.RESPAWN_ANCHOR
                && block.getBlockData() instanceof RespawnAnchor anchor) {
            if (item == Material.GLOWSTONE && anchor.getCharges() < anchor.getMaximumCharges()) {
                anchor.setCharges(anchor.getCharges() + 1);
                block.setBlockData(anchor);
                consume(p, held);
                server.print(tag + "respawn anchor charged to " + anchor.getCharges() + "/"
                        + anchor.getMaximumCharges());
                return;
            }
            if (anchor.getCharges() > 0 && world.getEnvironment() != World.Environment.NETHER) {
                Location centre = block.getLocation().add(0.5, 0.5, 0.5);
                block.setType(Material.AIR);
                server.print(tag + "respawn anchor explodes");
                combat.blast(centre, 5.0f, null);
                return;
            }
        }

        if (item == Material.END_CRYSTAL) {
            placeCrystal(p, block, held);
            return;
        }
        if (item != Material.AIR && item.isBlock()) {
            placeBlock(p, block, held);
            return;
        }
        server.print(tag + "nothing happens");
    }

    /** A crystal goes on obsidian or bedrock whose space above is free of blocks and entities. */
    private void placeCrystal(HostPlayer p, Block on, ItemStack held) {
        String tag = "[use " + p.getName() + "] ";
        if (on.getType() != Material.OBSIDIAN && on.getType() != Material.BEDROCK) {
            server.print(tag + "end crystals go only on obsidian or bedrock, not " + on.getType());
            return;
        }
        Block above = on.getRelative(BlockFace.UP);
        if (!above.getType().isAir()) {
            server.print(tag + "no room above for an end crystal");
            return;
        }
        // The two blocks above, where the crystal would stand.
        Location middle = on.getLocation().add(0.5, 2.0, 0.5);
        for (Entity e : on.getWorld().getNearbyEntities(middle, 0.5, 1.0, 0.5)) {
            if (!e.isDead()) {
                server.print(tag + Combat.name(e) + " is in the way of the end crystal");
                return;
            }
        }
        EnderCrystal crystal = on.getWorld().spawn(on.getLocation().add(0.5, 1.0, 0.5),
                EnderCrystal.class);
        consume(p, held);
        server.print(tag + String.format(Locale.ROOT, "end crystal %d at %.1f %.1f %.1f",
                crystal.getEntityId(), crystal.getLocation().getX(), crystal.getLocation().getY(),
                crystal.getLocation().getZ()));
    }

    /** A block item goes on the clicked block's top face; a cancelled BlockPlaceEvent undoes it. */
    private void placeBlock(HostPlayer p, Block against, ItemStack held) {
        String tag = "[use " + p.getName() + "] ";
        Block target = against.getRelative(BlockFace.UP);
        if (!target.getType().isAir()) {
            server.print(tag + "no room above for " + held.getType());
            return;
        }
        BlockState replaced = target.getState();
        Material type = held.getType();
        target.setType(type);
        BlockPlaceEvent event = new BlockPlaceEvent(target, replaced, against, held, p, true,
                EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || !event.canBuild()) {
            target.setType(replaced.getType());
            server.print(tag + "placing " + type + " cancelled by a plug-in");
            return;
        }
        consume(p, held);
        server.print(tag + String.format(Locale.ROOT, "placed %s at %d %d %d", type,
                target.getX(), target.getY(), target.getZ()));
    }

    /** `break`: BlockBreakEvent, then the block is gone unless cancelled. */
    void breakBlock(HostPlayer p, int x, int y, int z) {
        String tag = "[break " + p.getName() + "] ";
        Block block = p.getWorld().getBlockAt(x, y, z);
        if (block.getType().isAir()) {
            server.print(tag + "there is no block at " + x + " " + y + " " + z);
            return;
        }
        Material was = block.getType();
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print(tag + "breaking " + was + " cancelled by a plug-in");
            return;
        }
        block.setType(Material.AIR);
        server.print(tag + "broke " + was + " at " + x + " " + y + " " + z);
    }

    /** One item of the stack used up, except in creative. */
    private static void consume(HostPlayer p, ItemStack held) {
        if (held == null || p.getGameMode() == GameMode.CREATIVE) return;
        if (held.getAmount() <= 1) {
            p.getInventory().setItemInMainHand(null);
        } else {
            held.setAmount(held.getAmount() - 1);
            p.getInventory().setItemInMainHand(held);
        }
    }
}
