// Stand-in for the Paper server API: org.bukkit.block.data.BlockData.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;

public interface BlockData extends Cloneable {

    Material getMaterial();

    /** The data as {@code minecraft:name[key=value,...]}, as Bukkit.createBlockData(String) reads it back. */
    String getAsString();

    /** Can this face hold a block needing {@code support}? */
    boolean isFaceSturdy(BlockFace face, BlockSupport support);

    /** The block light (0-15) a block of this data gives. */
    int getLightEmission();

    BlockData clone();
}
