package com.f66.backrooms.raid;

import com.f66.backrooms.entity.AppearanceBuilder;
import com.f66.backrooms.item.KeepInside;
import com.f66.backrooms.item.Supplies;
import com.f66.backrooms.item.Torch;
import com.f66.backrooms.lang.Lang;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.BundleContents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionType;

public final class RaidItems {

    public static final NamespacedKey ID = Supplies.ID;

    /** Marks items lent for the raid. */
    public static final NamespacedKey RENTED = NamespacedKey.fromString("backrooms:rented");
    public static final NamespacedKey TROPHY = NamespacedKey.fromString("backrooms:trophy");

    public static final List<String> ALL = List.of("sigillo", "chiave", "mappa", "acqua", "pila", "torcia");

    /** Raid item ids that stay inside the raid. */
    public static final List<String> INSIDE_ONLY = List.of("chiave", "mappa");

    private RaidItems() {}

    /**
     * Creates a fresh copy of a raid item by id, with or without the
     * {@code backrooms:} prefix. Returns {@code null} for unknown ids.
     */
    public static ItemStack make(String id) {
        String key = id.toLowerCase(Locale.ROOT);
        if (key.startsWith("backrooms:")) key = key.substring("backrooms:".length());
        return switch (key) {
            case "sigillo" -> tagged(Material.PAPER, "minecraft:heart_of_the_sea", "sigillo", true, 64);
            case "chiave" -> tagged(Material.PAPER, "minecraft:tripwire_hook", "chiave", true, 16);
            case "mappa" -> tagged(Material.PAPER, "minecraft:map", "mappa", false, 16);
            case "acqua" -> acqua();
            case "pila" -> Supplies.item("pila", 0);
            case "torcia" -> Torch.item(1.0, false);
            default -> null;
        };
    }

    /**
     * An item with the given model, name and lore (texts in the lang),
     * possibly with enchantment glint and a custom max stack size.
     */
    private static ItemStack tagged(Material base, String model, String id, boolean glint, int maxStack) {
        ItemStack item = new ItemStack(base);
        item.setData(DataComponentTypes.ITEM_MODEL, Key.key(model));
        item.setData(DataComponentTypes.CUSTOM_NAME,
                Lang.c("raid.item." + id + ".name").decoration(TextDecoration.ITALIC, false));
        if (glint) item.setData(DataComponentTypes.ENCHANTMENT_GLINT_OVERRIDE, true);
        item.setData(DataComponentTypes.MAX_STACK_SIZE, maxStack);
        item.editMeta(meta -> {
            meta.getPersistentDataContainer().set(ID, PersistentDataType.STRING, id);
            meta.lore(lore("raid.item." + id + ".lore"));
        });
        return item;
    }

    /** A water potion with its own colour, name and lore, tagged as the raid's water. */
    private static ItemStack acqua() {
        ItemStack water = new ItemStack(Material.POTION);
        water.editMeta(PotionMeta.class, meta -> {
            meta.setBasePotionType(PotionType.WATER);
            meta.setColor(Color.fromRGB(0xECDEBE));
            meta.customName(Lang.c("raid.item.acqua.name").decoration(TextDecoration.ITALIC, false));
            meta.lore(lore("raid.item.acqua.lore"));
            meta.getPersistentDataContainer().set(ID, PersistentDataType.STRING, "acqua");
        });
        return water;
    }

    /** Trophy: a player head named after the guard {@code bossId}. */
    public static ItemStack trophy(String bossId, String ownerName) {
        ItemStack head = AppearanceBuilder.createPlayerHead(ownerName);
        head.setData(DataComponentTypes.CUSTOM_NAME,
                Lang.c("raid.item.trofeo.name", "name", Lang.t("raid.guard." + bossId))
                        .decoration(TextDecoration.ITALIC, false).color(NamedTextColor.GOLD));
        head.editMeta(meta -> {
            meta.getPersistentDataContainer().set(TROPHY, PersistentDataType.STRING, bossId);
            meta.lore(lore("raid.item.trofeo.lore"));
        });
        return head;
    }

    /** Marks {@code item} as rented and appends the rented lore lines. */
    public static ItemStack rent(ItemStack item) {
        if (item == null || item.getType().isAir()) return item;
        item.editMeta(meta -> {
            meta.getPersistentDataContainer().set(RENTED, PersistentDataType.BYTE, (byte) 1);
            List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
            lore.addAll(lore("raid.item.rented"));
            meta.lore(lore);
        });
        return item;
    }

    /** Is the item marked as rented? */
    public static boolean rented(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        return item.getPersistentDataContainer().has(RENTED, PersistentDataType.BYTE);
    }

    public static String id(ItemStack item) {
        if (item == null || item.getType().isAir()) return null;
        return item.getPersistentDataContainer().get(ID, PersistentDataType.STRING);
    }

    public static boolean is(ItemStack item, String id) {
        return id.equals(id(item));
    }

    /**
     * Empties the bundles in {@code stack} (also if they are nested in others, up to
     * a fixed depth) and adds what they held to {@code into}.
     */
    public static void unbundle(ItemStack stack, List<ItemStack> into) {
        unbundle(stack, into, 0);
    }

    private static void unbundle(ItemStack stack, List<ItemStack> into, int depth) {
        if (stack == null || stack.getType().isAir() || depth > 8) return;
        BundleContents contents = stack.getData(DataComponentTypes.BUNDLE_CONTENTS);
        if (contents == null || contents.contents().isEmpty()) return;
        for (ItemStack stored : contents.contents()) {
            ItemStack clone = stored.clone();
            unbundle(clone, into, depth + 1);
            into.add(clone);
        }
        stack.resetData(DataComponentTypes.BUNDLE_CONTENTS);
    }

    /**
     * Removes from the bundles in {@code stack} (also if they are nested in others) the
     * stacks that match {@code drop}. It returns {@code true} if something
     * was removed.
     */
    public static boolean strip(ItemStack stack, Predicate<ItemStack> drop) {
        return strip(stack, drop, 0);
    }

    private static boolean strip(ItemStack stack, Predicate<ItemStack> drop, int depth) {
        if (stack == null || stack.getType().isAir() || depth > 8) return false;
        BundleContents contents = stack.getData(DataComponentTypes.BUNDLE_CONTENTS);
        if (contents == null || contents.contents().isEmpty()) return false;
        List<ItemStack> kept = new ArrayList<>();
        boolean removed = false;
        for (ItemStack stored : contents.contents()) {
            if (drop.test(stored)) {
                removed = true;
                continue;
            }
            ItemStack clone = stored.clone();
            removed |= strip(clone, drop, depth + 1);
            kept.add(clone);
        }
        if (removed) stack.setData(DataComponentTypes.BUNDLE_CONTENTS, BundleContents.bundleContents(kept));
        return removed;
    }

    /** Must the item stay inside: rented, an inside-only raid item, or marked to keep inside? */
    public static boolean insideOnly(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) return false;
        String id = id(stack);
        return rented(stack) || (id != null && INSIDE_ONLY.contains(id)) || KeepInside.is(stack);
    }

    /** Is it one of the plugin's tagged items (raid items or supplies)? */
    public static boolean ours(ItemStack item) {
        String id = id(item);
        return id != null && (ALL.contains(id) || Supplies.ALL.contains(id));
    }

    private static List<Component> lore(String key) {
        List<Component> lines = new ArrayList<>();
        for (String line : Lang.lista(key)) lines.add(Lang.colori(line).decoration(TextDecoration.ITALIC, false));
        if (lines.isEmpty() && Lang.ha(key)) lines.add(Lang.c(key).decoration(TextDecoration.ITALIC, false));
        return lines;
    }
}
