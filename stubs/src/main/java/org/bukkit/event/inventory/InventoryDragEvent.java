// Stand-in for the Paper server API: org.bukkit.event.inventory.InventoryDragEvent, items spread over slots by dragging.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> slots;

    /** {@code slots}: what each raw slot gets; {@code right}: a right-button drag (one item a slot). */
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right,
                              Map<Integer, ItemStack> slots) {
        super(what);
        this.oldCursor = oldCursor;
        this.slots = Map.copyOf(slots);
    }

    /** The cursor before the drag. */
    public ItemStack getOldCursor() {
        return oldCursor.clone();
    }

    public Set<Integer> getRawSlots() {
        return slots.keySet();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
