// Stand-in for org.bukkit.permissions.Permissible (Paper 1.20/1.21 API): who holds permissions.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {

    boolean hasPermission(String name);
}
