// Stand-in for org.bukkit.WorldCreator (Paper 1.20/1.21 API): the options a new world is made with.
package org.bukkit;

public class WorldCreator {

    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private WorldType type = WorldType.NORMAL;

    public WorldCreator(String name) {
        if (name == null) throw new IllegalArgumentException("World name cannot be null");
        this.name = name;
    }

    public String name() { return name; }
    public World.Environment environment() { return environment; }
    public WorldType type() { return type; }
    public WorldCreator type(WorldType type) { this.type = type; return this; }
}
