// Stand-in for org.bukkit.util.BoundingBox (Paper 1.20/1.21 API): an axis-aligned box with
// plain maths, including the slab ray trace.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class BoundingBox implements Cloneable {

    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox() {
        resize(0, 0, 0, 0, 0, 0);
    }

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        resize(x1, y1, z1, x2, y2, z2);
    }

    public static BoundingBox of(Vector corner1, Vector corner2) {
        return new BoundingBox(corner1.getX(), corner1.getY(), corner1.getZ(), corner2.getX(), corner2.getY(), corner2.getZ());
    }

    public static BoundingBox of(Location corner1, Location corner2) {
        return new BoundingBox(corner1.getX(), corner1.getY(), corner1.getZ(), corner2.getX(), corner2.getY(), corner2.getZ());
    }

    public static BoundingBox of(Block corner1, Block corner2) {
        int x1 = Math.min(corner1.getX(), corner2.getX()), y1 = Math.min(corner1.getY(), corner2.getY()), z1 = Math.min(corner1.getZ(), corner2.getZ());
        int x2 = Math.max(corner1.getX(), corner2.getX()) + 1, y2 = Math.max(corner1.getY(), corner2.getY()) + 1, z2 = Math.max(corner1.getZ(), corner2.getZ()) + 1;
        return new BoundingBox(x1, y1, z1, x2, y2, z2);
    }

    public static BoundingBox of(Block block) {
        return new BoundingBox(block.getX(), block.getY(), block.getZ(), block.getX() + 1, block.getY() + 1, block.getZ() + 1);
    }

    public static BoundingBox of(Vector center, double x, double y, double z) {
        return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z, center.getX() + x, center.getY() + y, center.getZ() + z);
    }

    public static BoundingBox of(Location center, double x, double y, double z) {
        return new BoundingBox(center.getX() - x, center.getY() - y, center.getZ() - z, center.getX() + x, center.getY() + y, center.getZ() + z);
    }

    public BoundingBox resize(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
        return this;
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }
    public double getWidthX() { return maxX - minX; }
    public double getWidthZ() { return maxZ - minZ; }
    public double getHeight() { return maxY - minY; }
    public double getCenterX() { return minX + getWidthX() * 0.5; }
    public double getCenterY() { return minY + getHeight() * 0.5; }
    public double getCenterZ() { return minZ + getWidthZ() * 0.5; }
    public Vector getCenter() { return new Vector(getCenterX(), getCenterY(), getCenterZ()); }

    public BoundingBox copy(BoundingBox other) {
        return resize(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    public BoundingBox expand(double negativeX, double negativeY, double negativeZ, double positiveX, double positiveY, double positiveZ) {
        if (negativeX == 0 && negativeY == 0 && negativeZ == 0 && positiveX == 0 && positiveY == 0 && positiveZ == 0) return this;
        double nMinX = minX - negativeX, nMinY = minY - negativeY, nMinZ = minZ - negativeZ;
        double nMaxX = maxX + positiveX, nMaxY = maxY + positiveY, nMaxZ = maxZ + positiveZ;
        // A shrink past the centre collapses to the centre, as the API does.
        if (nMinX > nMaxX) { double c = getCenterX(); nMinX = nMaxX = c; }
        if (nMinY > nMaxY) { double c = getCenterY(); nMinY = nMaxY = c; }
        if (nMinZ > nMaxZ) { double c = getCenterZ(); nMinZ = nMaxZ = c; }
        return resize(nMinX, nMinY, nMinZ, nMaxX, nMaxY, nMaxZ);
    }

    public BoundingBox expand(double x, double y, double z) { return expand(x, y, z, x, y, z); }
    public BoundingBox expand(Vector expansion) { return expand(expansion.getX(), expansion.getY(), expansion.getZ()); }
    public BoundingBox expand(double expansion) { return expand(expansion, expansion, expansion, expansion, expansion, expansion); }

    public BoundingBox expand(double dirX, double dirY, double dirZ, double expansion) {
        if (expansion == 0) return this;
        if (dirX == 0 && dirY == 0 && dirZ == 0) return this;
        double negativeX = dirX < 0 ? -dirX * expansion : 0, negativeY = dirY < 0 ? -dirY * expansion : 0, negativeZ = dirZ < 0 ? -dirZ * expansion : 0;
        double positiveX = dirX > 0 ? dirX * expansion : 0, positiveY = dirY > 0 ? dirY * expansion : 0, positiveZ = dirZ > 0 ? dirZ * expansion : 0;
        return expand(negativeX, negativeY, negativeZ, positiveX, positiveY, positiveZ);
    }

    public BoundingBox expand(Vector direction, double expansion) {
        return expand(direction.getX(), direction.getY(), direction.getZ(), expansion);
    }

    public BoundingBox union(double posX, double posY, double posZ) {
        return resize(Math.min(minX, posX), Math.min(minY, posY), Math.min(minZ, posZ), Math.max(maxX, posX), Math.max(maxY, posY), Math.max(maxZ, posZ));
    }

    public BoundingBox union(Vector position) { return union(position.getX(), position.getY(), position.getZ()); }
    public BoundingBox union(Location position) { return union(position.getX(), position.getY(), position.getZ()); }
    public BoundingBox union(BoundingBox other) {
        return resize(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
                Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }

    public BoundingBox shift(double shiftX, double shiftY, double shiftZ) {
        if (shiftX == 0 && shiftY == 0 && shiftZ == 0) return this;
        return resize(minX + shiftX, minY + shiftY, minZ + shiftZ, maxX + shiftX, maxY + shiftY, maxZ + shiftZ);
    }

    public BoundingBox shift(Vector shift) { return shift(shift.getX(), shift.getY(), shift.getZ()); }
    public BoundingBox shift(Location shift) { return shift(shift.getX(), shift.getY(), shift.getZ()); }

    private boolean overlaps(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return this.minX < maxX && this.maxX > minX && this.minY < maxY && this.maxY > minY && this.minZ < maxZ && this.maxZ > minZ;
    }

    public boolean overlaps(BoundingBox other) { return overlaps(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ); }
    public boolean overlaps(Vector min, Vector max) {
        return overlaps(Math.min(min.getX(), max.getX()), Math.min(min.getY(), max.getY()), Math.min(min.getZ(), max.getZ()),
                Math.max(min.getX(), max.getX()), Math.max(min.getY(), max.getY()), Math.max(min.getZ(), max.getZ()));
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vector position) { return contains(position.getX(), position.getY(), position.getZ()); }
    public boolean contains(BoundingBox other) {
        return minX <= other.minX && maxX >= other.maxX && minY <= other.minY && maxY >= other.maxY && minZ <= other.minZ && maxZ >= other.maxZ;
    }

    /** Slab test: the nearest entry point along the ray within maxDistance, or null. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        if (maxDistance < 0.0) return null;
        double startX = start.getX(), startY = start.getY(), startZ = start.getZ();
        Vector dir = direction.clone();
        if (dir.lengthSquared() == 0) return null;
        dir.normalize();
        double dirX = dir.getX(), dirY = dir.getY(), dirZ = dir.getZ();
        double divX = 1.0 / dirX, divY = 1.0 / dirY, divZ = 1.0 / dirZ;

        double tMin, tMax;
        BlockFace hitBlockFaceMin, hitBlockFaceMax;
        if (dirX >= 0.0) {
            tMin = (minX - startX) * divX; tMax = (maxX - startX) * divX;
            hitBlockFaceMin = BlockFace.WEST; hitBlockFaceMax = BlockFace.EAST;
        } else {
            tMin = (maxX - startX) * divX; tMax = (minX - startX) * divX;
            hitBlockFaceMin = BlockFace.EAST; hitBlockFaceMax = BlockFace.WEST;
        }
        double tyMin, tyMax;
        BlockFace hitBlockFaceYMin, hitBlockFaceYMax;
        if (dirY >= 0.0) {
            tyMin = (minY - startY) * divY; tyMax = (maxY - startY) * divY;
            hitBlockFaceYMin = BlockFace.DOWN; hitBlockFaceYMax = BlockFace.UP;
        } else {
            tyMin = (maxY - startY) * divY; tyMax = (minY - startY) * divY;
            hitBlockFaceYMin = BlockFace.UP; hitBlockFaceYMax = BlockFace.DOWN;
        }
        if (tMin > tyMax || tMax < tyMin) return null;
        if (tyMin > tMin) { tMin = tyMin; hitBlockFaceMin = hitBlockFaceYMin; }
        if (tyMax < tMax) { tMax = tyMax; hitBlockFaceMax = hitBlockFaceYMax; }
        double tzMin, tzMax;
        BlockFace hitBlockFaceZMin, hitBlockFaceZMax;
        if (dirZ >= 0.0) {
            tzMin = (minZ - startZ) * divZ; tzMax = (maxZ - startZ) * divZ;
            hitBlockFaceZMin = BlockFace.NORTH; hitBlockFaceZMax = BlockFace.SOUTH;
        } else {
            tzMin = (maxZ - startZ) * divZ; tzMax = (minZ - startZ) * divZ;
            hitBlockFaceZMin = BlockFace.SOUTH; hitBlockFaceZMax = BlockFace.NORTH;
        }
        if (tMin > tzMax || tMax < tzMin) return null;
        if (tzMin > tMin) { tMin = tzMin; hitBlockFaceMin = hitBlockFaceZMin; }
        if (tzMax < tMax) { tMax = tzMax; hitBlockFaceMax = hitBlockFaceZMax; }
        if (tMax < 0.0) return null;
        if (tMin > maxDistance) return null;
        double t;
        BlockFace hitBlockFace;
        if (tMin < 0.0) { t = tMax; hitBlockFace = hitBlockFaceMax; } else { t = tMin; hitBlockFace = hitBlockFaceMin; }
        Vector hitPosition = dir.multiply(t).add(new Vector(startX, startY, startZ));
        return new RayTraceResult(hitPosition, hitBlockFace);
    }

    @Override
    public int hashCode() {
        int result = 1;
        for (double d : new double[] {maxX, maxY, maxZ, minX, minY, minZ}) {
            long temp = Double.doubleToLongBits(d);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BoundingBox o)) return false;
        return minX == o.minX && minY == o.minY && minZ == o.minZ && maxX == o.maxX && maxY == o.maxY && maxZ == o.maxZ;
    }

    @Override
    public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "]";
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
}
