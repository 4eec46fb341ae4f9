// Stand-in for the Paper server API: org.bukkit.block.Chest.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Chest extends Container {

    /** This chest's own inventory (one half of a double chest). */
    Inventory getBlockInventory();
}
