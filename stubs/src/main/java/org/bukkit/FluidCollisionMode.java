// Stand-in for org.bukkit.FluidCollisionMode (Paper 1.20/1.21 API): how ray traces treat fluids.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER
}
