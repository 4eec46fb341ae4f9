// Stand-in for the Paper server API: an enchantment: its key, top level, and whether it is treasure or a curse.
package standin;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

public final class StandInEnchantment extends Enchantment {

    private final NamespacedKey key;
    private final int maxLevel;
    private final boolean treasure;
    private final boolean cursed;

    private StandInEnchantment(NamespacedKey key, int maxLevel, boolean treasure, boolean cursed) {
        this.key = key;
        this.maxLevel = maxLevel;
        this.treasure = treasure;
        this.cursed = cursed;
    }

    public static Enchantment of(String key, int maxLevel, boolean treasure, boolean cursed) {
        return new StandInEnchantment(NamespacedKey.minecraft(key), maxLevel, treasure, cursed);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public boolean isTreasure() {
        return treasure;
    }

    @Override
    public boolean isCursed() {
        return cursed;
    }

    @Override
    public String toString() {
        return "Enchantment{" + key + "}";
    }
}
