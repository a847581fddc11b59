// Stand-in host: setblock, hold (PlayerItemHeldEvent on a slot change), use (PlayerInteractEvent
// RIGHT_CLICK_BLOCK on the top face, then crystal, anchor or block placement as a server does)
// and break (BlockBreakEvent).
package standin.host.console;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.entity.EnderCrystal;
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

/**
 * Carries out console world actions as a server would on a player's clicks: use checks the reach
 * and fires PlayerInteractEvent, then charges or detonates a respawn anchor, places an end crystal
 * or puts a block on the top face, while hold and breakBlock fire their events and apply the
 * change only when it is not cancelled.
 */
final class WorldActions {

    /** 1.20.4 ignores block clicks farther than 6 blocks from the eyes (4.5 reach + 1.5). */
    private static final double BLOCK_REACH = 6.0;

    private final HostServer server;
    private final Combat combat;

    WorldActions(HostServer server, Combat combat) {
        this.server = server;
        this.combat = combat;
    }

    static Material material(String name) {
        try {
            return Material.valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            throw new Console.UsageException("unknown material " + name);
        }
    }

    void setblock(World world, int x, int y, int z, Material type) {
        world.getBlockAt(x, y, z).setType(type);
        server.print("[setblock] " + x + " " + y + " " + z + " in " + world.getName() + " is " + type);
    }

    /** A full stack in the hotbar slot (40 = off hand), which is then held. */
    void hold(HostPlayer p, Material type, int slot) {
        PlayerInventory inv = p.getInventory();
        ItemStack item = type.isAir() ? null : new ItemStack(type, type.getMaxStackSize());
        String tag = "[hold " + p.getName() + "] ";
        if (slot == 40) {
            inv.setItemInOffHand(item);
        } else if (slot < 0 || slot > 8) {
            throw new Console.UsageException("slot must be 0-8, or 40 for the off hand");
        } else {
            inv.setItem(slot, item);
            int previous = inv.getHeldItemSlot();
            PlayerItemHeldEvent event = new PlayerItemHeldEvent(p, previous, slot);
            if (slot != previous) server.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                server.print(tag + type + " in slot " + slot + "; the slot change was cancelled");
                return;
            }
            inv.setHeldItemSlot(slot);
        }
        server.print(tag + "slot " + slot + ": " + type);
    }

    void use(HostPlayer p, int x, int y, int z) {
        String tag = "[use " + p.getName() + "] ";
        World world = p.getWorld();
        Block block = world.getBlockAt(x, y, z);
        if (p.getEyeLocation().distance(block.getLocation().add(0.5, 0.5, 0.5)) > BLOCK_REACH) {
            server.print(tag + "too far; the server ignores the click");
            return;
        }
        ItemStack held = p.getInventory().getItemInMainHand();
        Material item = held == null ? Material.AIR : held.getType();
        PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK,
                item.isAir() ? null : held, block, BlockFace.UP);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print(tag + "click on " + block.getType() + " cancelled by a plug-in");
        } else if (block.getBlockData() instanceof RespawnAnchor anchor && item == Material.GLOWSTONE
                && anchor.getCharges() < anchor.getMaximumCharges()) {
            anchor.setCharges(anchor.getCharges() + 1);
            block.setBlockData(anchor);
            consume(p, held);
            server.print(tag + "respawn anchor charged to " + anchor.getCharges());
        } else if (block.getBlockData() instanceof RespawnAnchor anchor && anchor.getCharges() > 0
                && world.getEnvironment() != World.Environment.NETHER) {
            // Outside the Nether a charged anchor explodes when used.
            block.setType(Material.AIR);
            combat.blast(block.getLocation().add(0.5, 0.5, 0.5), 5.0f, null);
        } else if (item == Material.END_CRYSTAL) {
            placeCrystal(p, block, held);
        } else if (item.isBlock() && !item.isAir()) {
            placeBlock(p, block, held);
        } else {
            server.print(tag + "nothing happens");
        }
    }

    /** On obsidian or bedrock with the two blocks above free of blocks and entities. */
    private void placeCrystal(HostPlayer p, Block on, ItemStack held) {
        String tag = "[use " + p.getName() + "] ";
        boolean base = on.getType() == Material.OBSIDIAN || on.getType() == Material.BEDROCK;
        if (!base || !on.getRelative(BlockFace.UP).getType().isAir()
                || !on.getWorld().getNearbyEntities(on.getLocation().add(0.5, 2.0, 0.5), 0.5, 1.0, 0.5).isEmpty()) {
            server.print(tag + "an end crystal cannot go on " + on.getType() + " here");
            return;
        }
        // Spawning it sends its SPAWN_ENTITY to the world's players (PacketFlows.spawned).
        EnderCrystal crystal = on.getWorld().spawn(on.getLocation().add(0.5, 1.0, 0.5), EnderCrystal.class);
        consume(p, held);
        server.print(tag + String.format(Locale.ROOT, "end crystal %d at %.1f %.1f %.1f", crystal.getEntityId(),
                crystal.getLocation().getX(), crystal.getLocation().getY(), crystal.getLocation().getZ()));
    }

    /** On the clicked block's top face; a cancelled BlockPlaceEvent undoes it. */
    private void placeBlock(HostPlayer p, Block against, ItemStack held) {
        String tag = "[use " + p.getName() + "] ";
        Block target = against.getRelative(BlockFace.UP);
        if (!target.getType().isAir()) {
            server.print(tag + "no room above for " + held.getType());
            return;
        }
        BlockState replaced = target.getState();
        target.setType(held.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(target, replaced, against, held, p, true, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || !event.canBuild()) {
            target.setType(replaced.getType());
            server.print(tag + "placing " + held.getType() + " cancelled by a plug-in");
            return;
        }
        server.print(tag + "placed " + held.getType() + " at " + target.getX() + " " + target.getY() + " " + target.getZ());
        consume(p, held);
    }

    void breakBlock(HostPlayer p, int x, int y, int z) {
        Block block = p.getWorld().getBlockAt(x, y, z);
        Material was = block.getType();
        BlockBreakEvent event = new BlockBreakEvent(block, p);
        if (!was.isAir()) server.getPluginManager().callEvent(event);
        if (was.isAir() || event.isCancelled()) {
            server.print("[break " + p.getName() + "] " + was + " not broken");
            return;
        }
        // No items drop here, unlike a server breaking a block in survival mode.
        block.setType(Material.AIR);
        server.print("[break " + p.getName() + "] broke " + was);
    }

    /** One item used up, except in creative. */
    private static void consume(HostPlayer p, ItemStack held) {
        if (p.getGameMode() == GameMode.CREATIVE) return;
        held.setAmount(held.getAmount() - 1);
        p.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : null);
    }
}
