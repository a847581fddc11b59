// Stand-in for org.bukkit.block.data.type.RespawnAnchor (Paper 1.20/1.21 API).
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface RespawnAnchor extends BlockData {

    int getCharges();

    void setCharges(int charges);

    int getMaximumCharges();
}
