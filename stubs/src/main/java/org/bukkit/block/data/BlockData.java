// Stand-in for the Paper server API: org.bukkit.block.data.BlockData.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {

    Material getMaterial();

    String getAsString();

    int getLightEmission();

    BlockData clone();
}
