/*
 * Builds a square practice arena on one floor level around block (1024, 1024), with a duel court,
 * a crystal lab and a movement lab, and hands out its spawn and station locations. build paints
 * every chunk the square overlaps. On Folia it loads each chunk asynchronously and paints it on
 * its region thread; elsewhere it paints at once on the caller's thread. A painted chunk gets a
 * byte in its persistent data, so later builds skip it. crystalBuildingArea and
 * clearPracticeBlocks share the crystal footprint and the six layers above the floor.
 */
package me.everyone.oculusai.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.everyone.oculusai.OculusAI;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Rotatable;
import org.bukkit.persistence.PersistentDataType;

/**
 * The dedicated arena used by practice NPCs.
 *
 * <p>Each chunk of the arena is painted once and then marked, so it is not rebuilt later.</p>
 */
final class CitadelArena {

    /**
     * Block x and z of the arena centre; all layout coordinates are offsets from it.
     */
    private static final int ORIGIN = 1024;
    /**
     * Half width of the square: columns run from -32 to 32 on both axes, and the outer wall stands
     * on the ±32 lines.
     */
    private static final int RADIUS = 32;
    /**
     * Crystal lab footprint in offsets, inclusive on both ends, used for painting, the build check
     * and clearing.
     */
    private static final int CRYSTAL_MIN_X = -29;
    private static final int CRYSTAL_MAX_X = -13;
    private static final int CRYSTAL_MIN_Z = 9;
    private static final int CRYSTAL_MAX_Z = 24;
    private static final Material WALL = Material.POLISHED_BLACKSTONE_BRICKS;
    private static final Material BORDER = Material.POLISHED_BLACKSTONE;
    private final OculusAI plugin;
    private final World world;
    /**
     * Y of the floor layer. Example: spawn at y 64 in a world of height 320 gives min(308, 63) =
     * 63.
     */
    private final int floor;
    private final NamespacedKey marker;

    CitadelArena(OculusAI plugin, World world) {
        this.plugin = plugin;
        this.world = world;
        // The cap of 12 below the top keeps the cleared air and towers, up to 7 above the floor,
        // inside the world.
        this.floor = Math.min(world.getMaxHeight() - 12, world.getSpawnLocation().getBlockY() - 1);
        // Key of the byte that buildChunk stores in each finished chunk.
        this.marker = new NamespacedKey(plugin, "citadel_layout_v1");
    }

    Location spawn() {
        // Offset (0, 27), just inside the south wall, one block above the floor; yaw 180 faces
        // negative z, toward the duel court.
        return new Location(world, ORIGIN + 0.5, floor + 1, ORIGIN + 27.5, 180.0F, 0.0F);
    }

    boolean crystalBuildingArea(Location location) {
        // True only in the same world, inside the crystal footprint, and in layers floor+1 to
        // floor+6, the box that clearPracticeBlocks empties.
        return world.equals(location.getWorld())
                && crystalFootprint(location.getBlockX() - ORIGIN, location.getBlockZ() - ORIGIN)
                && location.getBlockY() > floor && location.getBlockY() <= floor + 6;
    }

    private static boolean crystalFootprint(int x, int z) {
        return x >= CRYSTAL_MIN_X && x <= CRYSTAL_MAX_X
                && z >= CRYSTAL_MIN_Z && z <= CRYSTAL_MAX_Z;
    }

    /** Removes obsidian placed above the crystal lab floor in the loaded chunks of that area. */
    void clearPracticeBlocks() {
        // In world blocks this is x 995..1011 and z 1033..1048, which spans chunks 62..63 by
        // 64..65, four chunks in all.
        int minBlockX = ORIGIN + CRYSTAL_MIN_X;
        int maxBlockX = ORIGIN + CRYSTAL_MAX_X;
        int minBlockZ = ORIGIN + CRYSTAL_MIN_Z;
        int maxBlockZ = ORIGIN + CRYSTAL_MAX_Z;
        for (int chunkX = minBlockX >> 4; chunkX <= maxBlockX >> 4; chunkX++) {
            for (int chunkZ = minBlockZ >> 4; chunkZ <= maxBlockZ >> 4; chunkZ++) {
                int startX = chunkX << 4;
                int startZ = chunkZ << 4;
                plugin.platform().onRegion(new Location(world, startX, floor, startZ), () -> {
                    // Unloaded chunks are skipped rather than loaded.
                    if (!world.isChunkLoaded(startX >> 4, startZ >> 4)) return;
                    // Loops are clamped to both the chunk and the footprint, so only footprint
                    // columns are scanned.
                    for (int x = Math.max(startX, minBlockX); x <= Math.min(startX + 15, maxBlockX); x++) {
                        for (int z = Math.max(startZ, minBlockZ); z <= Math.min(startZ + 15, maxBlockZ); z++) {
                            for (int y = floor + 1; y <= floor + 6; y++) {
                                Block block = world.getBlockAt(x, y, z);
                                if (block.getType() == Material.OBSIDIAN) {
                                    // The floor layer is not scanned, so the lab's obsidian floor
                                    // stays; physics is off, so no neighbour updates fire.
                                    block.setType(Material.AIR, false);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    List<Location> stations() {
        // Four stations in the duel court at x ±16, z -22 and -5; yaw -90 faces +x and 90 faces
        // -x, so both sides face the x = 0 line.
        return List.of(at(-16, -22, -90F), at(-16, -5, -90F), at(16, -22, 90F), at(16, -5, 90F));
    }

    private Location at(int x, int z, float yaw) {
        return new Location(world, ORIGIN + x + 0.5, floor + 1, ORIGIN + z + 0.5, yaw, 0.0F);
    }

    /** Paints all unmarked arena chunks, bounded to the five 16-block chunks the field overlaps. */
    CompletableFuture<Void> build() {
        List<CompletableFuture<Void>> sections = new ArrayList<>();
        // (1024 - 32) >> 4 = 62 and (1024 + 32) >> 4 = 66, so the loops cover chunks 62..66 on
        // each axis, 25 chunks.
        for (int cx = (ORIGIN - RADIUS) >> 4; cx <= (ORIGIN + RADIUS) >> 4; cx++) {
            for (int cz = (ORIGIN - RADIUS) >> 4; cz <= (ORIGIN + RADIUS) >> 4; cz++) {
                // Off Folia, getChunkAt loads the chunk and it is painted right here, so the list
                // stays empty and the returned future is already complete.
                if (plugin.platform().folia()) {
                    sections.add(world.getChunkAtAsync(cx, cz).thenCompose(this::buildOnRegion));
                } else {
                    buildChunk(world.getChunkAt(cx, cz));
                }
            }
        }
        return CompletableFuture.allOf(sections.toArray(CompletableFuture[]::new));
    }

    private CompletableFuture<Void> buildOnRegion(Chunk chunk) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        Location location = new Location(world, chunk.getX() << 4, floor, chunk.getZ() << 4);
        plugin.platform().onRegion(location, () -> {
            // The future completes only after painting on the region thread, and an exception
            // there fails the future.
            try { buildChunk(chunk); result.complete(null); }
            catch (RuntimeException failure) { result.completeExceptionally(failure); }
        });
        return result;
    }

    private void buildChunk(Chunk chunk) {
        // A marked chunk is skipped, so repeated builds leave it as it is.
        if (chunk.getPersistentDataContainer().has(marker, PersistentDataType.BYTE)) return;
        int startX = (chunk.getX() << 4) - ORIGIN;
        int startZ = (chunk.getZ() << 4) - ORIGIN;
        // Offsets are clamped to the square. Example: chunk 66 starts at offset 32, so only the
        // column x = 32 is painted in it.
        for (int x = Math.max(-RADIUS, startX); x <= Math.min(RADIUS, startX + 15); x++) {
            for (int z = Math.max(-RADIUS, startZ); z <= Math.min(RADIUS, startZ + 15); z++) {
                paintColumn(x, z);
            }
        }
        // The mark is set only after all columns are painted; if painting throws, the chunk stays
        // unmarked and is painted again next build.
        chunk.getPersistentDataContainer().set(marker, PersistentDataType.BYTE, (byte) 1);
    }

    private void paintColumn(int x, int z) {
        int ax = Math.abs(x);
        int az = Math.abs(z);
        // Floor choice goes duel court, then crystal lab, then movement lab at x 13..29, z 9..24,
        // then the central strip |x| <= 4.
        boolean duel = ax <= 20 && z >= -28 && z <= 4;
        boolean crystal = crystalFootprint(x, z);
        boolean movement = x >= 13 && x <= 29 && z >= 9 && z <= 24;
        // Layer -1 gets the border block, and layers 1..7 are cleared before anything is placed on
        // them.
        block(x, -1, z, BORDER);
        for (int y = 1; y <= 7; y++) block(x, y, z, Material.AIR);

        // Stone bricks where (x + z) & 3 is 0, every fourth diagonal; e.g. (1, 3) gives 4 & 3 = 0
        // and (2, 3) gives 1. The & also works for negative offsets.
        Material floorBlock = ((x + z) & 3) == 0 ? Material.STONE_BRICKS : Material.SMOOTH_STONE;
        if (duel) {
            boolean rim = ax == 20 || z == -28 || z == 4;
            // The cross is the line x = 0 for z -19..-5 and the line z = -12 for |x| <= 7.
            boolean cross = (ax == 0 && z >= -19 && z <= -5) || (z == -12 && ax <= 7);
            floorBlock = rim ? BORDER : cross ? Material.GILDED_BLACKSTONE : Material.POLISHED_ANDESITE;
        } else if (crystal) {
            floorBlock = x == CRYSTAL_MIN_X || x == CRYSTAL_MAX_X
                    || z == CRYSTAL_MIN_Z || z == CRYSTAL_MAX_Z
                    ? Material.CRYING_OBSIDIAN : Material.OBSIDIAN;
        } else if (movement) {
            floorBlock = (x == 13 || x == 29 || z == 9 || z == 24)
                    ? Material.DARK_PRISMARINE : Material.POLISHED_ANDESITE;
        } else if (ax <= 4) {
            floorBlock = ax == 4 ? Material.GILDED_BLACKSTONE : Material.POLISHED_BLACKSTONE;
        }
        block(x, 0, z, floorBlock);

        if (ax == RADIUS || az == RADIUS) {
            // Towers stand where the coordinate along the wall is a multiple of 8, e.g. (32, -16);
            // they rise 5 with a lantern at 6, while other wall columns rise 3.
            boolean tower = (ax == RADIUS && (z & 7) == 0) || (az == RADIUS && (x & 7) == 0);
            for (int y = 1; y <= (tower ? 5 : 3); y++) block(x, y, z, tower ? Material.POLISHED_BASALT : WALL);
            if (tower) block(x, 6, z, Material.SOUL_LANTERN);
        } else if ((ax == 6 && (z == 7 || z == 25)) || (ax == 22 && z == -26)) {
            block(x, 1, z, WALL);
            block(x, 2, z, Material.POLISHED_BASALT);
            block(x, 3, z, Material.SOUL_LANTERN);
        } else if (movement && x >= 17 && x <= 25 && z >= 12 && z <= 19) {
            // Steps rise with z: 12..13 give 1, 14..15 give 2, and 16..19 reach the cap of 3.
            int height = Math.min(3, 1 + ((z - 12) / 2));
            for (int y = 1; y <= height; y++) block(x, y, z, Material.POLISHED_BASALT);
        } else if (movement && x >= 26 && x <= 27 && z >= 20 && z <= 22) {
            block(x, 1, z, WALL);
            block(x, 2, z, WALL);
        }

        // Signs are placed last in the column, after clearing and building, so nothing later in
        // this call overwrites them.
        if (x == 3 && z == 6) sign(x, z, "DUEL COURT", "NPC / sword / crits");
        else if (x == -21 && z == 26) sign(x, z, "CRYSTAL LAB", "Obsidian floor");
        else if (x == 21 && z == 26) sign(x, z, "MOVEMENT LAB", "Steps / cover");
    }

    private void block(int x, int dy, int z, Material material) {
        // Physics is off, so placing blocks triggers no neighbour updates during painting.
        world.getBlockAt(ORIGIN + x, floor + dy, ORIGIN + z).setType(material, false);
    }

    private void sign(int x, int z, String title, String subtitle) {
        Block block = world.getBlockAt(ORIGIN + x, floor + 1, ORIGIN + z);
        block.setType(Material.DARK_OAK_SIGN, false);
        Rotatable direction = (Rotatable) block.getBlockData();
        direction.setRotation(BlockFace.SOUTH);
        block.setBlockData(direction, false);
        if (block.getState() instanceof Sign sign) {
            sign.setLine(0, title);
            sign.setLine(2, subtitle);
            sign.update();
        }
    }

}
