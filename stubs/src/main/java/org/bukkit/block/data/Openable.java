// Stand-in for org.bukkit.block.data.Openable (Paper 1.20/1.21 API): doors, trapdoors, gates.
package org.bukkit.block.data;

public interface Openable extends BlockData {

    boolean isOpen();
}
