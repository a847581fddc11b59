// Stand-in for org.bukkit.block.data.Rotatable (Paper 1.20/1.21 API): signs, skulls, banners.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Rotatable extends BlockData {

    void setRotation(BlockFace rotation);
}
