// Stand-in for org.bukkit.block.TileState (Paper 1.20/1.21 API).
package org.bukkit.block;

public interface TileState extends BlockState {
}
