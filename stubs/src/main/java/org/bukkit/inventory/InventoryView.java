// Stand-in for the Paper server API: org.bukkit.inventory.InventoryView, an open inventory window: the top inventory
// over the player's own. Raw slots count the top inventory first, then the player's storage and hotbar.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    /** The inventory a raw slot belongs to (null outside the window). */
    Inventory getInventory(int rawSlot);

    /** The slot index inside the inventory of {@code rawSlot}. */
    int convertSlot(int rawSlot);

    InventoryType.SlotType getSlotType(int slot);

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);

    ItemStack getCursor();

    void setCursor(ItemStack item);
}
