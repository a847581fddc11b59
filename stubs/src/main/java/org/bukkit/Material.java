// Stand-in for org.bukkit.Material (Paper 1.20/1.21 API): the materials the plug-in and the host
// name. Each constant says whether it is a block, a solid (motion-blocking) block and an item, the
// plain rules behind isBlock, isSolid and isItem.
package org.bukkit;

public enum Material {
    STONE(7),
    POLISHED_ANDESITE(7),
    GRASS_BLOCK(7),
    DIRT(7),
    BEDROCK(7),
    GLASS(7),
    WHITE_STAINED_GLASS(7),
    GLASS_PANE(7),
    OAK_LEAVES(7),
    IRON_BARS(7),
    OAK_FENCE(7),
    COPPER_GRATE(7),
    SPAWNER(7),
    COPPER_BULB(7),
    BEACON(7),
    ICE(7),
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
    STONE_BRICKS(7),
    SMOOTH_STONE(7),
    POLISHED_BLACKSTONE(7),
    POLISHED_BLACKSTONE_BRICKS(7),
    GILDED_BLACKSTONE(7),
    POLISHED_BASALT(7),
    DARK_PRISMARINE(7),
    NETHERITE_BLOCK(7),
    TNT(7),
    BELL(7),
    CHEST(7),
    BARREL(7),
    ENDER_CHEST(7),
    HOPPER(7),
    BARRIER(7),
    IRON_DOOR(7),
    SOUL_LANTERN(7),
    REPEATER(7),
    COMPARATOR(7),
    ANVIL(7),
    WITHER_SKELETON_SKULL(7),
    PLAYER_HEAD(7),
    AIR(5),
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
    REDSTONE_TORCH(5),
    LEVER(5),
    DARK_OAK_SIGN(5),
    END_CRYSTAL(4),
    TOTEM_OF_UNDYING(4),
    IRON_SWORD(4),
    DIAMOND_SWORD(4),
    ARROW(4),
    SHIELD(4),
    ENDER_PEARL(4),
    ENDER_EYE(4),
    SNOWBALL(4),
    FIREWORK_ROCKET(4),
    FIRE_CHARGE(4),
    GUNPOWDER(4),
    BLAZE_ROD(4),
    FEATHER(4),
    LEAD(4),
    PAPER(4),
    BOOK(4),
    WRITABLE_BOOK(4),
    CLOCK(4),
    REDSTONE(4),
    EMERALD(4),
    WATER_BUCKET(4),
    ARMOR_STAND(4);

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
    public boolean isAir() { return this == AIR || this == VOID_AIR; }

    /** Tools, weapons, totems, buckets and writable books stack to 1; pearls, snowballs, signs and armour stands to 16. */
    public int getMaxStackSize() {
        String name = name();
        if (!isItem()) return 0;
        if (name.endsWith("_SWORD") || name.endsWith("_BUCKET") || this == TOTEM_OF_UNDYING || this == SHIELD
                || this == WRITABLE_BOOK) return 1;
        if (this == ENDER_PEARL || this == SNOWBALL || this == ARMOR_STAND || name.endsWith("_SIGN")) return 16;
        return 64;
    }
}
