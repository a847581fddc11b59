// Stand-in for org.bukkit.inventory.ItemFactory (Paper 1.20/1.21 API): makes item metas.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {

    ItemMeta getItemMeta(Material material);

    boolean isApplicable(ItemMeta meta, Material material);

    boolean equals(ItemMeta meta1, ItemMeta meta2);

    ItemMeta asMetaFor(ItemMeta meta, Material material);
}
