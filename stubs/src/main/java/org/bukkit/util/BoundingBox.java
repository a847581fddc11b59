// Stand-in for org.bukkit.util.BoundingBox (Paper 1.20/1.21 API): an axis-aligned box with
// plain maths, including the slab ray trace.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;

public class BoundingBox {

    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        resize(x1, y1, z1, x2, y2, z2);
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
    public double getHeight() { return maxY - minY; }
    public double getCenterX() { return minX + (maxX - minX) * 0.5; }
    public double getCenterY() { return minY + getHeight() * 0.5; }
    public double getCenterZ() { return minZ + (maxZ - minZ) * 0.5; }
    public Vector getCenter() { return new Vector(getCenterX(), getCenterY(), getCenterZ()); }

    /** Grows by x, y and z on each side (a shrink past the centre collapses to the centre). */
    public BoundingBox expand(double x, double y, double z) {
        double nMinX = minX - x, nMinY = minY - y, nMinZ = minZ - z, nMaxX = maxX + x, nMaxY = maxY + y, nMaxZ = maxZ + z;
        if (nMinX > nMaxX) { double c = getCenterX(); nMinX = nMaxX = c; }
        if (nMinY > nMaxY) { double c = getCenterY(); nMinY = nMaxY = c; }
        if (nMinZ > nMaxZ) { double c = getCenterZ(); nMinZ = nMaxZ = c; }
        return resize(nMinX, nMinY, nMinZ, nMaxX, nMaxY, nMaxZ);
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vector position) { return contains(position.getX(), position.getY(), position.getZ()); }

    /** Slab test: the nearest entry point along the ray within maxDistance, or null. */
    public RayTraceResult rayTrace(Vector start, Vector direction, double maxDistance) {
        if (maxDistance < 0.0) return null;
        double startX = start.getX(), startY = start.getY(), startZ = start.getZ();
        Vector dir = direction.clone();
        // A zero-length direction gives null here, where Bukkit throws IllegalArgumentException.
        // This stub also skips Bukkit's null and finite checks on start and direction.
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
    public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "]";
    }
}
