// Stand-in for the Paper server API: an open inventory window: a top inventory over the player's own.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Raw slots: the top inventory's slots first, then the player's storage (9-35) and hotbar (0-8). Under the
 * player's own crafting grid (top: result 0, grid 1-4) come the armour (5-8, helmet first), then storage, hotbar
 * and the off hand (45).
 */
public class StandInInventoryView implements InventoryView {

    private final HumanEntity player;
    private final Inventory top;

    public StandInInventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    /** The view of a player with nothing else open: their 2x2 crafting grid over their inventory. */
    public static StandInInventoryView crafting(HumanEntity player) {
        return new StandInInventoryView(player, new StandInCraftingInventory(player));
    }

    private boolean own() {
        return top.getType() == InventoryType.CRAFTING;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public PlayerInventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return top.getType();
    }

    private int topSlots() {
        return own() ? 9 : top.getSize();
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        // Any raw slot outside the window gives null in this stub. Bukkit gives null only for the
        // outside slot (-999) and -1, and throws IllegalArgumentException for other negative slots
        // or for slots past the window's slot count.
        if (rawSlot < 0 || rawSlot >= topSlots() + 36 + (own() ? 1 : 0)) {
            return null;
        }
        return rawSlot < (own() ? 5 : topSlots()) ? top : getBottomInventory();
    }

    @Override
    public int convertSlot(int rawSlot) {
        int topSize = topSlots();
        if (own()) {
            if (rawSlot < 5) {
                return rawSlot;
            }
            if (rawSlot < 9) {
                return 44 - rawSlot;
            }
            if (rawSlot == 45) {
                return StandInPlayerInventory.OFF_HAND;
            }
        } else if (rawSlot < topSize) {
            return rawSlot;
        }
        int below = rawSlot - topSize;
        return below < 27 ? below + 9 : below - 27;
    }

    @Override
    public InventoryType.SlotType getSlotType(int slot) {
        if (getInventory(slot) == null) {
            return InventoryType.SlotType.OUTSIDE;
        }
        if (own() && slot == 0) {
            return InventoryType.SlotType.RESULT;
        }
        if (own() && slot < 5) {
            return InventoryType.SlotType.CRAFTING;
        }
        if (own() && slot < 9) {
            return InventoryType.SlotType.ARMOR;
        }
        int below = slot - topSlots();
        return below >= 27 && below < 36 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        // A slot outside the window silently drops the item in this stub; Bukkit's InventoryView
        // instead drops a non-null item into the world at the player's location.
        if (inventory != null) {
            inventory.setItem(convertSlot(slot), item);
        }
    }

    @Override
    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    @Override
    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }
}
