// Stand-in for the Paper server API: the block position Position.block(x, y, z) makes.
package io.papermc.paper.math;

import org.bukkit.util.Vector;

record BlockPositionImpl(int blockX, int blockY, int blockZ) implements BlockPosition {

    @Override
    public Vector toVector() {
        return new Vector(blockX, blockY, blockZ);
    }
}
