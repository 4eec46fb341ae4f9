// Stand-in for the Paper server API: org.bukkit.entity.Vehicle.
package org.bukkit.entity;

import org.bukkit.util.Vector;

public interface Vehicle extends Entity {

    @Override
    void setVelocity(Vector velocity);
}
