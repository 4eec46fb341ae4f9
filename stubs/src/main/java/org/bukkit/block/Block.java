// Stand-in for the Paper server API: org.bukkit.block.Block, one cell of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    BlockState getState();

    BlockState getState(boolean useSnapshot);

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    boolean isPassable();

    byte getLightLevel();

    byte getLightFromSky();

    byte getLightFromBlocks();

    /** x in bits 0-26, z in bits 27-53, y in bits 54-63. */
    default long getBlockKey() {
        return getBlockKey(getX(), getY(), getZ());
    }

    static long getBlockKey(int x, int y, int z) {
        return ((long) x & 0x7FFFFFF) | (((long) z & 0x7FFFFFF) << 27) | ((long) y << 54);
    }

    static int getBlockKeyX(long key) {
        return (int) ((key << 37) >> 37);
    }

    static int getBlockKeyY(long key) {
        return (int) (key >> 54);
    }

    static int getBlockKeyZ(long key) {
        return (int) ((key << 10) >> 37);
    }
}
