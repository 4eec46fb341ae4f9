// Stand-in for the Paper server API: org.bukkit.inventory.InventoryHolder, the owner of an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
