// Stand-in for org.bukkit.block.BlockState (Paper 1.20/1.21 API): a snapshot of a block that is
// written back with update().
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {

    Material getType();

    boolean update();

    boolean update(boolean force);

    boolean update(boolean force, boolean applyPhysics);
}
