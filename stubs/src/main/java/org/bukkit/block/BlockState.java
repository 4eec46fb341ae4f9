// Stand-in for the Paper server API: org.bukkit.block.BlockState, a block's data (and tile data) taken at one moment.
package org.bukkit.block;

public interface BlockState {

    Block getBlock();

    /** Writes the state back to its block; without {@code force} only while the block is still of the state's type. */
    boolean update(boolean force, boolean applyPhysics);
}
