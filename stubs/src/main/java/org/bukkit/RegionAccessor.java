// Stand-in for the Paper server API: org.bukkit.RegionAccessor.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public interface RegionAccessor {

    Material getType(int x, int y, int z);

    BlockData getBlockData(int x, int y, int z);
}
