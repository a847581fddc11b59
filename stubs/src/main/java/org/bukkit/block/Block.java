// Stand-in for org.bukkit.block.Block (Paper 1.20/1.21 API).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {

    BlockData getBlockData();

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    Block getRelative(BlockFace face, int distance);

    Material getType();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockState getState();

    boolean isLiquid();

    boolean isPassable();
}
