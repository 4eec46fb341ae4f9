// Stand-in for the Paper server API: what a living entity wears and holds, kept in inventory slots
// (a mob's own slots, or a player's inventory: 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand).
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInEntityEquipment implements EntityEquipment {

    private static final int HAND = 0;
    private static final int FEET = 36;
    private static final int LEGS = 37;
    private static final int CHEST = 38;
    private static final int HEAD = 39;
    private static final int OFF_HAND = 40;

    private final Inventory items;
    private final float[] dropChances = new float[41];

    StandInEntityEquipment(Inventory items) {
        this.items = items;
        java.util.Arrays.fill(dropChances, 0.085f);
    }

    private static int slot(EquipmentSlot slot) {
        return switch (slot.name()) {
            case "HAND" -> HAND;
            case "OFF_HAND" -> OFF_HAND;
            case "FEET" -> FEET;
            case "LEGS" -> LEGS;
            case "CHEST" -> CHEST;
            case "HEAD" -> HEAD;
            default -> throw new IllegalArgumentException("No equipment slot " + slot);
        };
    }

    private void set(int slot, ItemStack item) {
        ItemStack stack = item == null ? ItemStack.empty() : item.clone();
        if (slot == HAND && items instanceof PlayerInventory p) {
            p.setItemInMainHand(stack);
        } else {
            items.setItem(slot, stack);
        }
    }

    /** What a mob leaves when it dies: each worn item by its drop chance. */
    List<ItemStack> drops() {
        List<ItemStack> out = new ArrayList<>();
        for (int slot : new int[]{HAND, FEET, LEGS, CHEST, HEAD, OFF_HAND}) {
            ItemStack item = items.getItem(slot);
            if (item != null && !item.isEmpty() && Math.random() < dropChances[slot]) {
                out.add(item.clone());
            }
        }
        return out;
    }

    @Override
    public void clear() {
        for (int slot : new int[]{HAND, FEET, LEGS, CHEST, HEAD, OFF_HAND}) {
            set(slot, null);
        }
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        set(slot(slot), item);
    }

    /**
     * Drop chances are kept for any holder here, a player's inventory included, and so are those
     * set by the per-slot setters below; Paper instead rejects setting a drop chance on an entity
     * that is not a mob.
     */
    @Override
    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances[slot(slot)] = chance;
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        set(HEAD, helmet);
    }

    @Override
    public void setChestplate(ItemStack chestplate) {
        set(CHEST, chestplate);
    }

    @Override
    public void setLeggings(ItemStack leggings) {
        set(LEGS, leggings);
    }

    @Override
    public void setBoots(ItemStack boots) {
        set(FEET, boots);
    }

    @Override
    public void setHelmetDropChance(float chance) {
        dropChances[HEAD] = chance;
    }

    @Override
    public void setChestplateDropChance(float chance) {
        dropChances[CHEST] = chance;
    }

    @Override
    public void setLeggingsDropChance(float chance) {
        dropChances[LEGS] = chance;
    }

    @Override
    public void setBootsDropChance(float chance) {
        dropChances[FEET] = chance;
    }
}
