// Stand-in for org.bukkit.block.data.BlockData (Paper 1.20/1.21 API).
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {

    Material getMaterial();

    String getAsString();
}
