// Stand-in for the Paper server API: org.bukkit.block.Container, a block holding an inventory.
package org.bukkit.block;

import io.papermc.paper.block.TileStateInventoryHolder;
import org.bukkit.Nameable;

public interface Container extends TileStateInventoryHolder, Nameable {
}
