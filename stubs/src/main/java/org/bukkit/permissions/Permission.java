// Stand-in for org.bukkit.permissions.Permission (Paper 1.20/1.21 API): a named permission with
// its default and children, as plugin.yml declares it.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {

    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    private PermissionDefault defaultValue = DEFAULT_PERMISSION;

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        if (defaultValue != null) this.defaultValue = defaultValue;
        if (children != null) this.children.putAll(children);
    }

    public String getName() { return name; }
    public PermissionDefault getDefault() { return defaultValue; }
}
