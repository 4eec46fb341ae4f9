// Stand-in for the Paper server API: org.bukkit.block.ChiseledBookshelf.
package org.bukkit.block;

import io.papermc.paper.block.TileStateInventoryHolder;
import org.bukkit.inventory.ChiseledBookshelfInventory;
import org.bukkit.util.Vector;

public interface ChiseledBookshelf extends TileStateInventoryHolder {

    @Override
    ChiseledBookshelfInventory getInventory();

    /** The slot (0-5) under a position relative to the block's corner, or -1 off the front face. */
    int getSlot(Vector position);
}
