// Stand-in for the Paper server API: org.bukkit.inventory.meta.PotionMeta.
package org.bukkit.inventory.meta;

import org.bukkit.Color;
import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {

    void setBasePotionType(PotionType type);

    void setColor(Color color);
}
