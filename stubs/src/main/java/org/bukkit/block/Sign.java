// Stand-in for org.bukkit.block.Sign (Paper 1.20/1.21 API, the front-side setLine).
package org.bukkit.block;

public interface Sign extends TileState {

    void setLine(int index, String line) throws IndexOutOfBoundsException;
}
