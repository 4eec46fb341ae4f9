// Stand-in for the Paper server API: org.bukkit.inventory.ItemStack.
package org.bukkit.inventory;

public class ItemStack implements Cloneable {
}
