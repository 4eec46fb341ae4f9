/*
 * Builds the fixed starting items for each level. forLevel adds a restricted cobblestone stack
 * from stones for two known level IDs, then appends the torch kit when Torch.kit() returns one.
 * stones sets the stack's placement predicate, custom name and lore.
 */
package com.f66.backrooms.level;

import com.f66.backrooms.lang.Lang;

import io.papermc.paper.block.BlockPredicate;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ItemAdventurePredicate;
import io.papermc.paper.datacomponent.item.ItemLore;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * 每关固定起始包。
 */
public final class Kits {
    private Kits() {}

    /** 按关卡 ID 返回起始物品；未知关卡只给火把（如有）。 */
    public static List<ItemStack> forLevel(String levelId) {
        List<ItemStack> out = new ArrayList<>();
        // A null ID returns an empty list, without even the torch.
        if (levelId == null) return out;
        switch (levelId) {
            case "level_94" -> out.add(stones(40,
                    Material.COBBLESTONE, Material.GRASS_BLOCK, Material.DIRT, Material.STONE));
            case "level_4"  -> out.add(stones(24,
                    Material.STONE, Material.DIRT, Material.GRASS_BLOCK, Material.GRAVEL, Material.SAND, Material.COBBLESTONE));
            // Any other ID adds no stones, so only the torch below can be added.
            default -> {}
        }
        ItemStack torch = com.f66.backrooms.item.Torch.kit();
        if (torch != null) out.add(torch);
        return out;
    }

    /** 圆石 + 限定可放置方块（圆石本身总是可放置）。 */
    public static ItemStack stones(int count, Material... placeable) {
        // The count is clamped to at least 1, so stones(0) or stones(-5) gives a stack of one.
        ItemStack it = new ItemStack(Material.COBBLESTONE, Math.max(1, count));
        List<io.papermc.paper.registry.TypedKey<org.bukkit.block.BlockType>> keys = new ArrayList<>();
        for (Material m : placeable) {
            // Non-block materials are skipped because the predicate is keyed on the block
            // registry.
            if (!m.isBlock()) continue;
            keys.add(io.papermc.paper.registry.TypedKey.create(
                    io.papermc.paper.registry.RegistryKey.BLOCK, m.getKey()));
        }
        // Cobblestone is appended only if not already listed, so level_94, which lists it, gets no
        // duplicate key. A call with no materials still allows cobblestone.
        if (!keys.contains(io.papermc.paper.registry.TypedKey.create(io.papermc.paper.registry.RegistryKey.BLOCK, Material.COBBLESTONE.getKey()))) {
            keys.add(io.papermc.paper.registry.TypedKey.create(io.papermc.paper.registry.RegistryKey.BLOCK, Material.COBBLESTONE.getKey()));
        }
        var predicate = ItemAdventurePredicate.itemAdventurePredicate()
                .addPredicate(BlockPredicate.predicate()
                        .blocks(io.papermc.paper.registry.set.RegistrySet.keySet(
                                io.papermc.paper.registry.RegistryKey.BLOCK, keys))
                        .build())
                .build();
        // CAN_PLACE_ON limits which blocks this stack may be placed against to exactly the
        // collected keys.
        it.setData(DataComponentTypes.CAN_PLACE_ON, predicate);
        it.setData(DataComponentTypes.CUSTOM_NAME, Lang.colori(Lang.t("kit.stones")));
        it.setData(DataComponentTypes.LORE, ItemLore.lore(java.util.List.of(Lang.colori(Lang.t("kit.stones-lore")))));
        return it;
    }
}
