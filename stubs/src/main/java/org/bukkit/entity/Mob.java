// Stand-in for the Paper server API: org.bukkit.entity.Mob.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;
import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public interface Mob extends LivingEntity {

    Pathfinder getPathfinder();

    LivingEntity getTarget();

    void setTarget(LivingEntity target);

    void setAggressive(boolean aggressive);

    void lookAt(Location location);

    @Override
    EntityEquipment getEquipment();
}
