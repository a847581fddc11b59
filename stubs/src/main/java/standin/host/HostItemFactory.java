// Stand-in host: the ItemFactory (org.bukkit.inventory.ItemFactory): fireworks get FireworkMeta,
// air gets none, everything else the plain meta.
package standin.host;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;

public final class HostItemFactory implements ItemFactory {

    public static final HostItemFactory INSTANCE = new HostItemFactory();

    private HostItemFactory() {
    }

    @Override
    public ItemMeta getItemMeta(Material material) {
        // A null material gives null here, where Bukkit's item factory throws
        // IllegalArgumentException; air gives null in both.
        if (material == null || material.isAir()) return null;
        return material == Material.FIREWORK_ROCKET ? new HostFireworkMeta() : new HostItemMeta();
    }

    @Override
    public boolean isApplicable(ItemMeta meta, Material material) {
        if (meta == null || material == null || material.isAir()) return false;
        return !(meta instanceof FireworkMeta) || material == Material.FIREWORK_ROCKET;
    }

    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2) {
        boolean blank1 = meta1 == null || meta1 instanceof HostItemMeta h && h.isBlank();
        boolean blank2 = meta2 == null || meta2 instanceof HostItemMeta h && h.isBlank();
        if (blank1 || blank2) return blank1 && blank2;
        return meta1.equals(meta2);
    }

    /** The meta moved to another material: plain parts are kept, firework parts only on rockets. */
    @Override
    public ItemMeta asMetaFor(ItemMeta meta, Material material) {
        // A null material gives null here too, where Bukkit throws IllegalArgumentException.
        if (material == null || material.isAir()) return null;
        boolean wantFirework = material == Material.FIREWORK_ROCKET;
        if (wantFirework == (meta instanceof FireworkMeta)) return meta;
        HostItemMeta target = wantFirework ? new HostFireworkMeta() : new HostItemMeta();
        target.setDisplayName(meta.hasDisplayName() ? meta.getDisplayName() : null);
        target.setLore(meta.getLore());
        target.setCustomModelData(meta.hasCustomModelData() ? meta.getCustomModelData() : null);
        target.setUnbreakable(meta.isUnbreakable());
        return target;
    }
}
