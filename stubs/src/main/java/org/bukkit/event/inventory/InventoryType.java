// Stand-in for the Paper server API: org.bukkit.event.inventory.InventoryType.
package org.bukkit.event.inventory;

/**
 * Fewer types than Paper's enum, and SlotType here lacks FUEL.
 */
public enum InventoryType {
    CHEST, DISPENSER, DROPPER, HOPPER, BARREL, SHULKER_BOX, LECTERN, CHISELED_BOOKSHELF, PLAYER, CRAFTING;

    /** What a slot of an inventory window is for. */
    public enum SlotType {
        RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE
    }
}
