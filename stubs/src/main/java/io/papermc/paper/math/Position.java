// Stand-in for the Paper server API: io.papermc.paper.math.Position, a place in a world without the world.
package io.papermc.paper.math;

import org.bukkit.util.Vector;

public interface Position {

    int blockX();

    int blockY();

    int blockZ();

    Vector toVector();

    static BlockPosition block(int x, int y, int z) {
        return new BlockPositionImpl(x, y, z);
    }
}
