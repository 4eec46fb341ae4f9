// Stand-in for the Paper server API: org.bukkit.inventory.ChiseledBookshelfInventory, the six book slots.
package org.bukkit.inventory;

public interface ChiseledBookshelfInventory extends Inventory {
}
