// Stand-in for the Paper server API: org.bukkit.inventory.meta.EnchantmentStorageMeta, an enchanted book's enchantments.
package org.bukkit.inventory.meta;

import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {

    /** Stores the enchantment; false when the level is out of range (unless ignored) or it was stored already. */
    boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
}
