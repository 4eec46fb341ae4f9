// Stand-in for the Paper server API: an inventory: a row of slots holding item stacks.
package standin;

import java.util.HashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots keep copies of what is put in; reads hand out the stored stacks themselves (as Paper's mirrors do). */
public class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final InventoryType type;
    final ItemStack[] slots;
    private Component title;

    public StandInInventory(InventoryHolder holder, int size) {
        this(holder, size, InventoryType.CHEST);
    }

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this(holder, size, InventoryType.CHEST);
        this.title = title;
    }

    StandInInventory(InventoryHolder holder, int size, InventoryType type) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.type = type;
    }

    /** The window's title, or null for the default one. */
    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.isEmpty() ? null : item;
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    /** The slots addItem fills, in order. */
    int storageSize() {
        return slots.length;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int amount = item.getAmount();
            int max = Math.max(1, item.getMaxStackSize());
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                ItemStack here = getItem(s);
                if (here != null && here.isSimilar(item) && here.getAmount() < max) {
                    int moved = Math.min(amount, max - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int s = 0; s < storageSize() && amount > 0; s++) {
                if (getItem(s) == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(amount, max));
                    slots[s] = put;
                    amount -= put.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int amount = item.getAmount();
            for (int s = 0; s < slots.length && amount > 0; s++) {
                ItemStack here = getItem(s);
                if (here != null && here.isSimilar(item)) {
                    int taken = Math.min(amount, here.getAmount());
                    here.setAmount(here.getAmount() - taken);
                    amount -= taken;
                    if (here.getAmount() <= 0) {
                        slots[s] = null;
                    }
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            out[i] = getItem(i);
        }
        return out;
    }

    @Override
    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public synchronized ItemStack[] getStorageContents() {
        ItemStack[] out = new ItemStack[storageSize()];
        for (int i = 0; i < out.length; i++) {
            out[i] = getItem(i);
        }
        return out;
    }

    @Override
    public synchronized int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (getItem(i) == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized boolean isEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (getItem(i) != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(slots, null);
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return getHolder(true);
    }

    @Override
    public InventoryHolder getHolder(boolean useSnapshot) {
        // The flag is ignored here, so the same holder comes back either way. In Paper, passing
        // false lets a block's holder be fetched without taking a block state snapshot.
        return holder;
    }

    /** Where the holder is: a block inventory's block, an entity's place; else null. */
    @Override
    public Location getLocation() {
        // Only an entity holder yields a place in this stub; a block holder, such as a chest,
        // yields null here, whereas Bukkit returns that block's location.
        return getHolder(false) instanceof Entity e ? e.getLocation() : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + ", " + java.util.Arrays.toString(getContents()) + "}";
    }
}
