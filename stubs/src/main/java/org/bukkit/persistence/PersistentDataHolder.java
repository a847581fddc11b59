// Stand-in for org.bukkit.persistence.PersistentDataHolder (Paper 1.20/1.21 API).
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
