// Stand-in for org.bukkit.permissions.PermissionDefault (Paper 1.20/1.21 API): who holds a
// permission nobody granted explicitly.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE("true"),
    FALSE("false"),
    OP("op", "isop", "operator", "isoperator", "admin", "isadmin"),
    NOT_OP("!op", "notop", "!operator", "notoperator", "!admin", "notadmin");

    private final String[] names;

    PermissionDefault(String... names) {
        this.names = names;
    }

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    public static PermissionDefault getByName(String name) {
        String wanted = name.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z!]", "");
        for (PermissionDefault value : values()) {
            for (String n : value.names) {
                if (n.equals(wanted)) return value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return names[0];
    }
}
