// Stand-in for the Paper server API: a crafting grid: slot 0 the result, then the grid's slots.
package standin;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

public class StandInCraftingInventory extends StandInInventory implements CraftingInventory {

    private Recipe recipe;

    /** A player's own 2x2 grid. */
    StandInCraftingInventory(InventoryHolder holder) {
        super(holder, 5, InventoryType.CRAFTING);
    }

    @Override
    public ItemStack[] getMatrix() {
        ItemStack[] matrix = new ItemStack[getSize() - 1];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = getItem(i + 1);
        }
        return matrix;
    }

    @Override
    public ItemStack getResult() {
        return getItem(0);
    }

    @Override
    public void setResult(ItemStack newResult) {
        setItem(0, newResult);
    }

    @Override
    public Recipe getRecipe() {
        return recipe;
    }

    /** The grid now makes this recipe (null: none); its result goes in the result slot. */
    void recipe(Recipe recipe) {
        this.recipe = recipe;
        setResult(recipe == null ? null : recipe.getResult());
    }
}
