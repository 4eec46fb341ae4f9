// Stand-in for the Paper server API: org.bukkit.event.inventory.InventoryAction, what a click would do.
package org.bukkit.event.inventory;

/**
 * A subset of Paper's actions; MOVE_TO_OTHER_INVENTORY and many others are absent.
 */
public enum InventoryAction {
    NOTHING, PICKUP_ALL, PLACE_ALL, SWAP_WITH_CURSOR, HOTBAR_SWAP
}
