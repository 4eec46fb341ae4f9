// Stand-in for the Paper server API: org.bukkit.entity.Item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {

    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    void setCanMobPickup(boolean canMobPickup);

    void setUnlimitedLifetime(boolean unlimited);
}
