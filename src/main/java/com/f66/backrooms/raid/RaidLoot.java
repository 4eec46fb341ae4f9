package com.f66.backrooms.raid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

/**
 * Loot inside the Backrooms, divided into tiers of rarity. Each tier is defined
 * in the {@code tables} section: a list of strings of the form
 * {@code "<item> <min>-<max> <weight>"}.
 *
 * <p>A roll draws a number of entries (set by {@code rolls}) from one tier,
 * each chosen by its weight.
 */
public final class RaidLoot {

    public static final List<String> TIERS = List.of("base", "medium", "rare", "treasure");

    /** A single loot line: item + amount range + weight. */
    public record Entry(String item, int min, int max, int weight) {}

    private final Map<String, List<Entry>> tables = new LinkedHashMap<>();
    /** {min, max} draws per tier; the index identifies the tier. */
    private final List<int[]> rolls = new ArrayList<>();
    private int bookMaxLevel = 3;

    /** {@code "<item> <min>-<max> <weight>"}, or {@code "<item> <n> <weight>"}. */
    public static Entry parse(String line) {
        if (line == null) return null;
        String[] parts = line.trim().split("\\s+");
        if (parts.length != 3) return null;
        try {
            int min;
            int max;
            int dash = parts[1].indexOf('-');
            if (dash > 0) {
                min = Integer.parseInt(parts[1].substring(0, dash));
                max = Integer.parseInt(parts[1].substring(dash + 1));
            } else {
                min = max = Integer.parseInt(parts[1]);
            }
            int weight = Integer.parseInt(parts[2]);
            if (min < 1 || max < min || weight < 0) return null;
            return new Entry(parts[0], min, max, weight);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Chooses an entry from the table: {@code roll} between 0 and the total weight. */
    public static Entry pick(List<Entry> entries, int roll) {
        int acc = 0;
        for (Entry entry : entries) {
            acc += entry.weight();
            if (roll < acc) return entry;
        }
        return null;
    }

    public void load(ConfigurationSection section, Logger logger) {
        tables.clear();
        rolls.clear();
        if (section == null) return;
        bookMaxLevel = Math.max(1, section.getInt("book_max_level", 3));
        ConfigurationSection tablesSection = section.getConfigurationSection("tables");
        for (String tier : TIERS) {
            List<Entry> entries = new ArrayList<>();
            if (tablesSection != null) {
                for (String line : tablesSection.getStringList(tier)) {
                    Entry entry = parse(line);
                    if (entry == null || !known(entry.item())) {
                        logger.warning("backrooms: raid.loot.tables."
                                + tier + ": line not understood: '" + line + "'");
                        continue;
                    }
                    entries.add(entry);
                }
            }
            tables.put(tier, entries);
        }
        List<?> rolls = section.getList("rolls");
        for (int i = 0; i < TIERS.size(); i++) {
            int[] range = {3, 5};
            if (rolls != null && i < rolls.size()
                    && rolls.get(i) instanceof List<?> pair && pair.size() == 2
                    && pair.get(0) instanceof Number min && pair.get(1) instanceof Number max) {
                range = new int[]{Math.max(0, min.intValue()), Math.max(min.intValue(), max.intValue())};
            }
            this.rolls.add(range);
        }
    }

    /** Knows the item: recognized raid id or valid Bukkit material. */
    private static boolean known(String item) {
        String lower = item.toLowerCase(Locale.ROOT);
        if (lower.startsWith("backrooms:")) {
            return RaidItems.ALL.contains(lower.substring("backrooms:".length()));
        }
        Material material = Material.matchMaterial(item);
        return material != null && material.isItem();
    }

    /** Draws items from the given tier (clamped to the known tiers). */
    public List<ItemStack> roll(int tier, Random random) {
        int index = Math.max(0, Math.min(TIERS.size() - 1, tier));
        List<Entry> entries = tables.getOrDefault(TIERS.get(index), List.of());
        List<ItemStack> result = new ArrayList<>();
        int total = 0;
        for (Entry entry : entries) total += entry.weight();
        if (total <= 0) return result;
        int[] range = rolls.isEmpty() ? new int[]{3, 5} : rolls.get(index);
        int draws = range[0] + random.nextInt(range[1] - range[0] + 1);
        for (int i = 0; i < draws; i++) {
            Entry entry = pick(entries, random.nextInt(total));
            if (entry == null) continue;
            ItemStack item = item(entry.item(), random);
            if (item == null) continue;
            item.setAmount(Math.min(item.getMaxStackSize(),
                    entry.min() + random.nextInt(entry.max() - entry.min() + 1)));
            result.add(item);
        }
        return result;
    }

    /** Creates an item: raid id or Bukkit material (enchanted books get a random enchantment). */
    private ItemStack item(String id, Random random) {
        if (id.toLowerCase(Locale.ROOT).startsWith("backrooms:")) {
            return RaidItems.make(id);
        }
        Material material = Material.matchMaterial(id);
        if (material == null) return null;
        ItemStack item = new ItemStack(material);
        if (material == Material.ENCHANTED_BOOK) book(item, random);
        return item;
    }

    /** Random book: enchantment not treasure/cursed, random level. */
    private void book(ItemStack book, Random random) {
        List<Enchantment> candidates = new ArrayList<>();
        for (Enchantment enchantment : Registry.ENCHANTMENT) {
            if (enchantment.isTreasure() || enchantment.isCursed()) continue;
            candidates.add(enchantment);
        }
        if (candidates.isEmpty()) return;
        Enchantment enchantment = candidates.get(random.nextInt(candidates.size()));
        int level = 1 + random.nextInt(Math.max(1, Math.min(enchantment.getMaxLevel(), bookMaxLevel)));
        book.editMeta(EnchantmentStorageMeta.class, meta -> meta.addStoredEnchant(enchantment, level, true));
    }
}
