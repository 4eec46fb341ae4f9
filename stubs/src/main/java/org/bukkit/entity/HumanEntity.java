// Stand-in for the Paper server API: org.bukkit.entity.HumanEntity.
package org.bukkit.entity;

import org.bukkit.GameMode;

public interface HumanEntity extends LivingEntity {

    GameMode getGameMode();
}
