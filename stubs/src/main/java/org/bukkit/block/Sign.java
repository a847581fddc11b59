// Stand-in for org.bukkit.block.Sign (Paper 1.20/1.21 API, front-side line members).
package org.bukkit.block;

public interface Sign extends TileState {

    String[] getLines();

    String getLine(int index) throws IndexOutOfBoundsException;

    void setLine(int index, String line) throws IndexOutOfBoundsException;

    boolean isWaxed();

    void setWaxed(boolean waxed);
}
