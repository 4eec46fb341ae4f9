// Stand-in for the Paper server API: org.bukkit.inventory.Inventory.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

/** Items read from an inventory are its own stacks: changing them changes the inventory. Empty slots read as null. */
public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds copies of the items, filling similar stacks first; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    /** Removes up to the given amounts of similar items; returns what could not be removed, by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items) throws IllegalArgumentException;

    ItemStack[] getContents();

    void setContents(ItemStack[] items) throws IllegalArgumentException;

    /** The slots that hold ordinary items (for a player: without armour and off hand). */
    ItemStack[] getStorageContents();

    int firstEmpty();

    boolean isEmpty();

    void clear();

    InventoryType getType();

    InventoryHolder getHolder();

    InventoryHolder getHolder(boolean useSnapshot);

    Location getLocation();
}
