// Stand-in for the Paper server API: org.bukkit.potion.PotionEffectType.
package org.bukkit.potion;

public abstract class PotionEffectType {

    public static final PotionEffectType ABSORPTION = of("absorption", Category.BENEFICIAL);
    public static final PotionEffectType BLINDNESS = of("blindness", Category.HARMFUL);
    public static final PotionEffectType DARKNESS = of("darkness", Category.HARMFUL);
    public static final PotionEffectType FIRE_RESISTANCE = of("fire_resistance", Category.BENEFICIAL);
    public static final PotionEffectType INVISIBILITY = of("invisibility", Category.BENEFICIAL);
    public static final PotionEffectType REGENERATION = of("regeneration", Category.BENEFICIAL);

    public abstract Category getEffectCategory();

    private static PotionEffectType of(String key, Category category) {
        return new PotionEffectType() {
            @Override
            public Category getEffectCategory() {
                return category;
            }

            @Override
            public String toString() {
                return "minecraft:" + key;
            }
        };
    }

    /**
     * Paper's Category also has NEUTRAL, which this stub leaves out.
     */
    public enum Category {
        BENEFICIAL,
        HARMFUL
    }
}
