// Stand-in for org.bukkit.WorldCreator (Paper 1.20/1.21 API): the options a new world is made with.
package org.bukkit;

public class WorldCreator {

    private final String name;
    private long seed;
    private World.Environment environment = World.Environment.NORMAL;
    private WorldType type = WorldType.NORMAL;

    public WorldCreator(String name) {
        if (name == null) throw new IllegalArgumentException("World name cannot be null");
        this.name = name;
        this.seed = new java.util.Random().nextLong();
    }

    public static WorldCreator name(String name) {
        return new WorldCreator(name);
    }

    public String name() { return name; }
    public long seed() { return seed; }
    public WorldCreator seed(long seed) { this.seed = seed; return this; }
    public World.Environment environment() { return environment; }
    public WorldCreator environment(World.Environment env) { this.environment = env; return this; }
    public WorldType type() { return type; }
    public WorldCreator type(WorldType type) { this.type = type; return this; }
}
