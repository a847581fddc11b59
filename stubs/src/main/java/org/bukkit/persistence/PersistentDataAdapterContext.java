// Stand-in for org.bukkit.persistence.PersistentDataAdapterContext (Paper 1.20/1.21 API).
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
}
