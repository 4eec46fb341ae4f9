// Stand-in for the Paper server API: org.bukkit.entity.ItemDisplay.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {

    void setItemStack(ItemStack item);

    void setItemDisplayTransform(ItemDisplayTransform display);

    enum ItemDisplayTransform {
        HEAD
    }
}
