// Stand-in for org.bukkit.Location (Paper 1.20/1.21 API): a world position with yaw and pitch.
package org.bukkit;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements Cloneable {

    private Reference<World> world;
    private double x;
    private double y;
    private double z;
    private float pitch;
    private float yaw;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0, 0);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        if (world != null) this.world = new WeakReference<>(world);
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
        this.yaw = yaw;
    }

    public void setWorld(World world) { this.world = world == null ? null : new WeakReference<>(world); }
    public boolean isWorldLoaded() { return world != null && world.get() != null; }
    public World getWorld() {
        if (world == null) return null;
        World loaded = world.get();
        if (loaded == null) throw new IllegalArgumentException("World unloaded");
        return loaded;
    }

    public Block getBlock() { return getWorld().getBlockAt(this); }

    public void setX(double x) { this.x = x; }
    public double getX() { return x; }
    public int getBlockX() { return locToBlock(x); }
    public void setY(double y) { this.y = y; }
    public double getY() { return y; }
    public int getBlockY() { return locToBlock(y); }
    public void setZ(double z) { this.z = z; }
    public double getZ() { return z; }
    public int getBlockZ() { return locToBlock(z); }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }

    /** The unit vector the yaw and pitch look along. */
    public Vector getDirection() {
        Vector vector = new Vector();
        double rotX = Math.toRadians(yaw);
        double rotY = Math.toRadians(pitch);
        vector.setY(-Math.sin(rotY));
        double xz = Math.cos(rotY);
        vector.setX(-xz * Math.sin(rotX));
        vector.setZ(xz * Math.cos(rotX));
        return vector;
    }

    public Location add(double x, double y, double z) { this.x += x; this.y += y; this.z += z; return this; }

    public double distance(Location o) { return Math.sqrt(distanceSquared(o)); }
    public double distanceSquared(Location o) {
        if (o == null) throw new IllegalArgumentException("Cannot measure distance to a null location");
        if (o.getWorld() == null || getWorld() == null) throw new IllegalArgumentException("Cannot measure distance to a null world");
        if (o.getWorld() != getWorld()) throw new IllegalArgumentException("Cannot measure distance between " + getWorld().getName() + " and " + o.getWorld().getName());
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vector toVector() { return new Vector(x, y, z); }

    public void checkFinite() throws IllegalArgumentException {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) throw new IllegalArgumentException("x, y or z not finite: " + this);
        if (!Float.isFinite(pitch) || !Float.isFinite(yaw)) throw new IllegalArgumentException("pitch or yaw not finite: " + this);
    }

    public static int locToBlock(double loc) { return (int) Math.floor(loc); }

    @Override
    public boolean equals(Object obj) {
        // Another location is equal when it is a Location or any subclass of it, with the same
        // world and the same bits in every coordinate and angle. Bukkit instead requires both
        // objects to have exactly the same class.
        if (!(obj instanceof Location other)) return false;
        World world = this.world == null ? null : this.world.get();
        World otherWorld = other.world == null ? null : other.world.get();
        if (world != otherWorld && (world == null || !world.equals(otherWorld))) return false;
        return Double.doubleToLongBits(x) == Double.doubleToLongBits(other.x)
                && Double.doubleToLongBits(y) == Double.doubleToLongBits(other.y)
                && Double.doubleToLongBits(z) == Double.doubleToLongBits(other.z)
                && Float.floatToIntBits(pitch) == Float.floatToIntBits(other.pitch)
                && Float.floatToIntBits(yaw) == Float.floatToIntBits(other.yaw);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        World world = this.world == null ? null : this.world.get();
        hash = 19 * hash + (world != null ? world.hashCode() : 0);
        hash = 19 * hash + Long.hashCode(Double.doubleToLongBits(x));
        hash = 19 * hash + Long.hashCode(Double.doubleToLongBits(y));
        hash = 19 * hash + Long.hashCode(Double.doubleToLongBits(z));
        hash = 19 * hash + Float.floatToIntBits(pitch);
        hash = 19 * hash + Float.floatToIntBits(yaw);
        return hash;
    }

    @Override
    public String toString() {
        World world = this.world == null ? null : this.world.get();
        return "Location{world=" + (world == null ? null : "CraftWorld{name=" + world.getName() + "}") + ",x=" + x + ",y=" + y
                + ",z=" + z + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
}
