// Stand-in for org.bukkit.entity.Display (Paper 1.20/1.21 API).
package org.bukkit.entity;

public interface Display extends Entity {

    enum Billboard {
        FIXED,
        CENTER
    }

    void setBillboard(Billboard billboard);
}
