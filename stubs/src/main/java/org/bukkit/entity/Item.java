// Stand-in for org.bukkit.entity.Item (Paper 1.20/1.21 API): a dropped item stack.
package org.bukkit.entity;

public interface Item extends Entity {
}
