// Stand-in for org.bukkit.block.BlockState (Paper 1.20/1.21 API): a snapshot of a block that is
// written back with update().
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {

    Block getBlock();

    BlockData getBlockData();

    Material getType();

    void setType(Material type);

    void setBlockData(BlockData data);

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    boolean update();

    boolean update(boolean force);

    boolean update(boolean force, boolean applyPhysics);
}
