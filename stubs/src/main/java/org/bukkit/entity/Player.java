// Stand-in for the Paper server API: org.bukkit.entity.Player.
package org.bukkit.entity;

import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;

public interface Player extends HumanEntity {

    boolean isOnline();

    AdvancementProgress getAdvancementProgress(Advancement advancement);
}
