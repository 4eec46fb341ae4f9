// Stand-in for the Paper server API: org.bukkit.potion.PotionType.
package org.bukkit.potion;

public enum PotionType {
    WATER
}
