package com.f66.backrooms.item;

import com.f66.backrooms.BackroomsPlugin;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.BundleContents;
import io.papermc.paper.datacomponent.item.ItemContainerContents;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps torches and battery supplies inside the Backrooms: they are removed from players who are
 * outside a level (also from bundles and containers) and can't be used in crafting.
 */
public final class KeepInside implements Listener {

    private final BackroomsPlugin core;

    public KeepInside(BackroomsPlugin core) {
        this.core = core;
    }

    /** An item that must not leave the Backrooms: torches and batteries. */
    public static boolean is(ItemStack item) {
        return item != null && !item.getType().isAir() && (Torch.isTorch(item) || "pila".equals(Supplies.idOf(item)));
    }

    private boolean inside(World world) {
        return core.getLevelRegistry().getByWorld(world) != null;
    }

    // --- leaving a level by changing world -----------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent event) {
        if (!inside(event.getPlayer().getWorld())) strip(event.getPlayer());
    }

    // --- no crafting with these items as ingredients -------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onCraft(PrepareItemCraftEvent event) {
        if (event.getRecipe() == null) return;
        for (ItemStack ingredient : event.getInventory().getMatrix()) {
            if (is(ingredient)) {
                event.getInventory().setResult(null);
                return;
            }
        }
    }

    // --- joining outside a level ---------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!inside(event.getPlayer().getWorld())) strip(event.getPlayer());
    }

    /** Removes these items, also from inside bundles and containers; returns how many stacks it changed. */
    public static int strip(Player player) {
        int count = strip(player.getInventory());
        // The item held on the cursor.
        ItemStack cursor = player.getItemOnCursor();
        if (is(cursor)) {
            player.setItemOnCursor(null);
            count++;
        } else if (nested(cursor)) {
            player.setItemOnCursor(cursor);
            count++;
        }
        // The player's own crafting grid.
        Inventory top = player.getOpenInventory().getTopInventory();
        if (top.getType() == InventoryType.CRAFTING) {
            count += strip(top);
        }
        return count;
    }

    private static int strip(Inventory inventory) {
        int count = 0;
        final ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null || item.getType().isAir()) continue;
            if (is(item)) {
                inventory.setItem(slot, null);
                count++;
            } else if (nested(item)) {
                // Put the cleaned stack back into its slot.
                inventory.setItem(slot, item);
                count++;
            }
        }
        return count;
    }

    private static boolean nested(ItemStack outer) {
        return nested(outer, 0);
    }

    private static boolean nested(ItemStack outer, int depth) {
        if (outer == null || outer.getType().isAir() || depth > 8) return false;
        boolean changed = false;
        // Bundles: matching items are dropped from the list.
        BundleContents bundle = outer.getData(DataComponentTypes.BUNDLE_CONTENTS);
        if (bundle != null && !bundle.contents().isEmpty()) {
            // Bundle contents can't be edited in place: rebuild the list from cleaned copies.
            List<ItemStack> kept = new ArrayList<>();
            boolean dirty = false;
            for (ItemStack inner : bundle.contents()) {
                if (is(inner)) {
                    dirty = true;
                    continue;
                }
                ItemStack copy = inner.clone();
                dirty |= nested(copy, depth + 1);
                kept.add(copy);
            }
            if (dirty) outer.setData(DataComponentTypes.BUNDLE_CONTENTS, BundleContents.bundleContents(kept));
            changed |= dirty;
        }
        ItemContainerContents container = outer.getData(DataComponentTypes.CONTAINER);
        if (container != null && !container.contents().isEmpty()) {
            // Containers keep their slot layout: removed items become empty slots.
            List<ItemStack> slots = new ArrayList<>();
            boolean dirty = false;
            for (ItemStack inner : container.contents()) {
                if (is(inner)) {
                    dirty = true;
                    slots.add(ItemStack.empty());
                } else {
                    ItemStack copy = inner.clone();
                    dirty |= nested(copy, depth + 1);
                    slots.add(copy);
                }
            }
            if (dirty) outer.setData(DataComponentTypes.CONTAINER, ItemContainerContents.containerContents(slots));
            changed |= dirty;
        }
        return changed;
    }
}
