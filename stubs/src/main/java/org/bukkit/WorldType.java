// Stand-in for org.bukkit.WorldType (Paper 1.20/1.21 API).
package org.bukkit;

public enum WorldType {
    NORMAL("DEFAULT"),
    FLAT("FLAT"),
    LARGE_BIOMES("LARGEBIOMES"),
    AMPLIFIED("AMPLIFIED");

    private final String name;

    WorldType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static WorldType getByName(String name) {
        for (WorldType type : values()) {
            if (type.name.equalsIgnoreCase(name)) return type;
        }
        return null;
    }
}
