/*
 * Moves a handle's entities toward the player on each tick call, but only while the player is not
 * looking at them. The first Bukkit entity is the reference point for the view test and the
 * direction. Every living entity is shifted by the same offset, so the group keeps its shape.
 */
package com.f66.backrooms.entity.behavior.impl;

import com.f66.backrooms.entity.EntityHandle;
import com.f66.backrooms.entity.behavior.EntityBehavior;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class ApproachPlayerBehavior implements EntityBehavior {
    private final double speed;
    private final double maxAngleToBeObserved;

    public ApproachPlayerBehavior(double speed, double maxAngleToBeObserved) {
        this.speed = speed;
        this.maxAngleToBeObserved = maxAngleToBeObserved;
    }

    public ApproachPlayerBehavior(double speed) {
        this(speed, 30.0);
    }

    @Override
    public void tick(EntityHandle handle, Player player) {
        if (handle.bukkitEntities().isEmpty()) return;
        Entity trunk = handle.bukkitEntities().get(0);
        if (trunk.isDead()) return;

        Location from = trunk.getLocation();
        Location eye = player.getEyeLocation();
        Vector toEnemy = from.toVector().subtract(eye.toVector()).normalize();
        double angle = Math.toDegrees(eye.getDirection().normalize().angle(toEnemy));
        // Inside the view cone the entities freeze. For example, with the 30 degree default, an
        // angle of 20 degrees returns early.
        if (angle < maxAngleToBeObserved) return;

        // The direction runs from the reference entity to the player's feet. With a speed of 0.5,
        // each entity moves half a block per call along it.
        Vector direction = player.getLocation().toVector()
                .subtract(from.toVector()).normalize();
        Vector motion = direction.multiply(speed);
        from.add(motion);
        from.setYaw(from.getYaw());
        for (Entity entity : handle.bukkitEntities()) {
            if (entity.isDead()) continue;
            entity.teleport(entity.getLocation().add(motion));
        }
    }
}
