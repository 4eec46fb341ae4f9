// Stand-in for the Paper server API: io.papermc.paper.block.TileStateInventoryHolder, a tile state with an inventory.
package io.papermc.paper.block;

import org.bukkit.block.TileState;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface TileStateInventoryHolder extends TileState, InventoryHolder {

    @Override
    Inventory getInventory();
}
