// Stand-in for org.bukkit.util.RayTraceResult (Paper 1.20/1.21 API): where a ray hit and what.
package org.bukkit.util;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

public final class RayTraceResult {

    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;
    /**
     * This is always null here because no constructor takes an entity, unlike Bukkit's.
     */
    private final Entity hitEntity;

    private RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace, Entity hitEntity) {
        // A null position throws NullPointerException here, where Bukkit throws
        // IllegalArgumentException.
        this.hitPosition = Objects.requireNonNull(hitPosition, "hitPosition").clone();
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
        this.hitEntity = hitEntity;
    }

    public RayTraceResult(Vector hitPosition, BlockFace hitBlockFace) { this(hitPosition, null, hitBlockFace, null); }
    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) { this(hitPosition, hitBlock, hitBlockFace, null); }

    public Vector getHitPosition() { return hitPosition.clone(); }
    public Block getHitBlock() { return hitBlock; }
    public BlockFace getHitBlockFace() { return hitBlockFace; }

    @Override
    public String toString() {
        return "RayTraceResult [hitPosition=" + hitPosition + ", hitBlock=" + hitBlock + ", hitBlockFace="
                + hitBlockFace + ", hitEntity=" + hitEntity + "]";
    }
}
