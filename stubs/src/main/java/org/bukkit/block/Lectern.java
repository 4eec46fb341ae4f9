// Stand-in for the Paper server API: org.bukkit.block.Lectern.
package org.bukkit.block;

import io.papermc.paper.block.TileStateInventoryHolder;

public interface Lectern extends TileStateInventoryHolder {
}
