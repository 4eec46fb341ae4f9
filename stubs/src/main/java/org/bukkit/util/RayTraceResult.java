// Stand-in for the Paper server API: org.bukkit.util.RayTraceResult, where a ray trace hit.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class RayTraceResult {

    private final Vector hitPosition;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    /**
     * A null hit position throws NullPointerException here, where Paper's check throws
     * IllegalArgumentException.
     */
    public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
        this.hitPosition = hitPosition.clone();
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
    }

    public Vector getHitPosition() {
        return hitPosition.clone();
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    public BlockFace getHitBlockFace() {
        return hitBlockFace;
    }

    @Override
    public String toString() {
        return "RayTraceResult[" + hitPosition + " " + hitBlock + " " + hitBlockFace + "]";
    }
}
