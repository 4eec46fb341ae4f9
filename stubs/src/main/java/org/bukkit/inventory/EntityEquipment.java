// Stand-in for the Paper server API: org.bukkit.inventory.EntityEquipment, what a living entity wears and holds.
package org.bukkit.inventory;

public interface EntityEquipment {

    void setItem(EquipmentSlot slot, ItemStack item);

    void setHelmet(ItemStack helmet);

    void setChestplate(ItemStack chestplate);

    void setLeggings(ItemStack leggings);

    void setBoots(ItemStack boots);

    void clear();

    void setDropChance(EquipmentSlot slot, float chance);

    void setHelmetDropChance(float chance);

    void setChestplateDropChance(float chance);

    void setLeggingsDropChance(float chance);

    void setBootsDropChance(float chance);
}
