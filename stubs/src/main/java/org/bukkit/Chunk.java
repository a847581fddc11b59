// Stand-in for org.bukkit.Chunk (Paper 1.20/1.21 API).
package org.bukkit;

import org.bukkit.persistence.PersistentDataHolder;

public interface Chunk extends PersistentDataHolder {

    int getX();

    int getZ();
}
