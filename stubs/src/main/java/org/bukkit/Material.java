// Stand-in for org.bukkit.Material (Paper 1.20/1.21 API): the materials the plug-in and the host
// name. Each constant says whether it is a block, a solid (motion-blocking) block and an item, the
// plain rules behind isBlock, isSolid and isItem.
package org.bukkit;

import java.util.Locale;

public enum Material {
    STONE(7),
    GRANITE(7),
    DIORITE(7),
    ANDESITE(7),
    POLISHED_ANDESITE(7),
    GRASS_BLOCK(7),
    DIRT(7),
    COBBLESTONE(7),
    OAK_PLANKS(7),
    SPRUCE_PLANKS(7),
    DARK_OAK_PLANKS(7),
    OAK_LOG(7),
    BEDROCK(7),
    SAND(7),
    GRAVEL(7),
    GLASS(7),
    WHITE_STAINED_GLASS(7),
    BLACK_STAINED_GLASS(7),
    TINTED_GLASS(7),
    GLASS_PANE(7),
    WHITE_STAINED_GLASS_PANE(7),
    GRAY_STAINED_GLASS_PANE(7),
    BLACK_STAINED_GLASS_PANE(7),
    LIGHT_GRAY_STAINED_GLASS_PANE(7),
    PURPLE_STAINED_GLASS_PANE(7),
    LIME_STAINED_GLASS_PANE(7),
    RED_STAINED_GLASS_PANE(7),
    OAK_LEAVES(7),
    IRON_BARS(7),
    OAK_FENCE(7),
    NETHER_BRICK_FENCE(7),
    COPPER_GRATE(7),
    SPAWNER(7),
    COPPER_BULB(7),
    BEACON(7),
    ICE(7),
    PACKED_ICE(7),
    BLUE_ICE(7),
    FROSTED_ICE(3),
    HONEY_BLOCK(7),
    SLIME_BLOCK(7),
    VAULT(7),
    OBSIDIAN(7),
    CRYING_OBSIDIAN(7),
    RESPAWN_ANCHOR(7),
    GLOWSTONE(7),
    NETHERRACK(7),
    END_STONE(7),
    END_STONE_BRICKS(7),
    STONE_BRICKS(7),
    SMOOTH_STONE(7),
    POLISHED_BLACKSTONE(7),
    POLISHED_BLACKSTONE_BRICKS(7),
    GILDED_BLACKSTONE(7),
    BLACKSTONE(7),
    POLISHED_BASALT(7),
    BASALT(7),
    DARK_PRISMARINE(7),
    PRISMARINE(7),
    DEEPSLATE(7),
    IRON_BLOCK(7),
    GOLD_BLOCK(7),
    DIAMOND_BLOCK(7),
    EMERALD_BLOCK(7),
    NETHERITE_BLOCK(7),
    REDSTONE_BLOCK(7),
    TNT(7),
    BELL(7),
    CHEST(7),
    ENDER_CHEST(7),
    HOPPER(7),
    BARRIER(7),
    OAK_DOOR(7),
    IRON_DOOR(7),
    OAK_TRAPDOOR(7),
    IRON_TRAPDOOR(7),
    OAK_FENCE_GATE(7),
    SOUL_LANTERN(7),
    LANTERN(7),
    REPEATER(7),
    COMPARATOR(7),
    WHITE_CONCRETE(7),
    BLACK_CONCRETE(7),
    GRAY_CONCRETE(7),
    LIME_CONCRETE(7),
    RED_CONCRETE(7),
    WHITE_WOOL(7),
    BLACK_WOOL(7),
    CRAFTING_TABLE(7),
    FURNACE(7),
    ANVIL(7),
    OAK_SLAB(7),
    STONE_SLAB(7),
    OAK_STAIRS(7),
    STONE_STAIRS(7),
    COBBLESTONE_WALL(7),
    WHITE_CARPET(7),
    SKELETON_SKULL(7),
    WITHER_SKELETON_SKULL(7),
    PLAYER_HEAD(7),
    ZOMBIE_HEAD(7),
    AIR(5),
    CAVE_AIR(1),
    VOID_AIR(1),
    WATER(1),
    LAVA(1),
    BUBBLE_COLUMN(1),
    LIGHT(5),
    STRUCTURE_VOID(5),
    NETHER_PORTAL(1),
    END_PORTAL(1),
    END_GATEWAY(1),
    POWDER_SNOW(5),
    FIRE(1),
    SOUL_FIRE(1),
    SHORT_GRASS(5),
    TALL_GRASS(5),
    DANDELION(5),
    POPPY(5),
    TORCH(5),
    WALL_TORCH(1),
    REDSTONE_TORCH(5),
    REDSTONE_WALL_TORCH(1),
    REDSTONE_WIRE(1),
    LEVER(5),
    STONE_BUTTON(5),
    OAK_BUTTON(5),
    STONE_PRESSURE_PLATE(5),
    OAK_PRESSURE_PLATE(5),
    RAIL(5),
    VINE(5),
    LADDER(5),
    COBWEB(5),
    OAK_SIGN(5),
    OAK_WALL_SIGN(1),
    DARK_OAK_SIGN(5),
    DARK_OAK_WALL_SIGN(1),
    OAK_HANGING_SIGN(5),
    END_CRYSTAL(4),
    TOTEM_OF_UNDYING(4),
    WOODEN_SWORD(4),
    STONE_SWORD(4),
    IRON_SWORD(4),
    GOLDEN_SWORD(4),
    DIAMOND_SWORD(4),
    NETHERITE_SWORD(4),
    DIAMOND_AXE(4),
    NETHERITE_AXE(4),
    MACE(4),
    BOW(4),
    CROSSBOW(4),
    TRIDENT(4),
    ARROW(4),
    SHIELD(4),
    FISHING_ROD(4),
    FLINT_AND_STEEL(4),
    DIAMOND_HELMET(4),
    DIAMOND_CHESTPLATE(4),
    DIAMOND_LEGGINGS(4),
    DIAMOND_BOOTS(4),
    NETHERITE_HELMET(4),
    NETHERITE_CHESTPLATE(4),
    NETHERITE_LEGGINGS(4),
    NETHERITE_BOOTS(4),
    ELYTRA(4),
    GOLDEN_APPLE(4),
    ENCHANTED_GOLDEN_APPLE(4),
    COOKED_BEEF(4),
    BREAD(4),
    POTION(4),
    SPLASH_POTION(4),
    EXPERIENCE_BOTTLE(4),
    ENDER_PEARL(4),
    ENDER_EYE(4),
    SNOWBALL(4),
    EGG(4),
    FIREWORK_ROCKET(4),
    FIREWORK_STAR(4),
    FIRE_CHARGE(4),
    GUNPOWDER(4),
    BLAZE_ROD(4),
    FEATHER(4),
    LEAD(4),
    NAME_TAG(4),
    PAPER(4),
    BOOK(4),
    WRITABLE_BOOK(4),
    WRITTEN_BOOK(4),
    ENCHANTED_BOOK(4),
    MAP(4),
    FILLED_MAP(4),
    COMPASS(4),
    CLOCK(4),
    RECOVERY_COMPASS(4),
    SPYGLASS(4),
    REDSTONE(4),
    GLOWSTONE_DUST(4),
    DIAMOND(4),
    EMERALD(4),
    IRON_INGOT(4),
    GOLD_INGOT(4),
    NETHERITE_INGOT(4),
    NETHER_STAR(4),
    STICK(4),
    STRING(4),
    WATER_BUCKET(4),
    LAVA_BUCKET(4),
    BUCKET(4),
    ARMOR_STAND(4),
    ITEM_FRAME(4),
    LIME_DYE(4),
    GRAY_DYE(4),
    RED_DYE(4),
    GREEN_DYE(4),
    YELLOW_DYE(4);

    // Flags: 1 block, 2 solid, 4 item.
    private static final int B = 1;
    private static final int S = 2;
    private static final int I = 4;

    private final int flags;

    Material(int flags) {
        this.flags = flags;
    }

    public boolean isBlock() { return (flags & B) != 0; }
    public boolean isSolid() { return (flags & S) != 0; }
    public boolean isItem() { return (flags & I) != 0; }
    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }

    public int getMaxStackSize() {
        String name = name();
        if (!isItem()) return 0;
        if (name.endsWith("_SWORD") || name.endsWith("_AXE") || name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
                || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS") || name.endsWith("_BUCKET") || this == TOTEM_OF_UNDYING
                || this == BOW || this == CROSSBOW || this == TRIDENT || this == MACE || this == SHIELD || this == ELYTRA
                || this == POTION || this == SPLASH_POTION || this == WRITABLE_BOOK || this == WRITTEN_BOOK
                || this == ENCHANTED_BOOK || this == FISHING_ROD || this == FLINT_AND_STEEL || this == SPYGLASS) return 1;
        if (this == ENDER_PEARL || this == SNOWBALL || this == EGG || this == BUCKET || this == ARMOR_STAND
                || this == OAK_SIGN || this == DARK_OAK_SIGN || this == OAK_HANGING_SIGN) return 16;
        return 64;
    }

    public static Material getMaterial(String name) {
        if (name == null) return null;
        try {
            return valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /** Case and namespace tolerant lookup: "minecraft:stone", "Stone" and "stone" all give STONE. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String filtered = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return getMaterial(filtered);
    }
}
