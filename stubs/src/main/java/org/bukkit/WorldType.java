// Stand-in for org.bukkit.WorldType (Paper 1.20/1.21 API).
package org.bukkit;

public enum WorldType {
    NORMAL,
    FLAT
}
