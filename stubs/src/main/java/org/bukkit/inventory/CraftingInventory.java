// Stand-in for the Paper server API: org.bukkit.inventory.CraftingInventory, a crafting grid and its result slot.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {

    ItemStack[] getMatrix();

    ItemStack getResult();

    void setResult(ItemStack newResult);

    /** The recipe the grid currently makes, or null. */
    Recipe getRecipe();
}
