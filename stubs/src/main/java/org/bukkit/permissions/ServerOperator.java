// Stand-in for org.bukkit.permissions.ServerOperator (Paper 1.20/1.21 API).
package org.bukkit.permissions;

public interface ServerOperator {

    boolean isOp();

    void setOp(boolean value);
}
