/*
 * Removes every living entity of a handle once the player, within a set distance, looks toward its
 * first entity. The look test is the angle between the player's gaze and the line from the eye to
 * that entity.
 */
package com.f66.backrooms.entity.behavior.impl;

import com.f66.backrooms.entity.EntityHandle;
import com.f66.backrooms.entity.behavior.EntityBehavior;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * 当玩家在最大距离内视线朝向该实体（角度小于阈值）时立即消失。
 */
public class FleeOnLookBehavior implements EntityBehavior {

    private final double maxAngleDegrees;
    private final double maxDistance;

    public FleeOnLookBehavior(double maxAngleDegrees, double maxDistance) {
        this.maxAngleDegrees = maxAngleDegrees;
        this.maxDistance = maxDistance;
    }

    @Override
    public void tick(EntityHandle handle, Player player) {
        if (handle.bukkitEntities().isEmpty()) return;
        Entity trunk = handle.bukkitEntities().get(0);
        if (trunk.isDead()) return;

        Location from = trunk.getLocation();
        Location eye  = player.getEyeLocation();
        // Distance is measured from the eye, so the gaze is ignored beyond maxDistance.
        if (from.distance(eye) > maxDistance) return;

        Vector toEnemy   = from.toVector().subtract(eye.toVector()).normalize();
        Vector lookDir   = eye.getDirection().normalize();
        double angle     = Math.toDegrees(lookDir.angle(toEnemy));

        // For example, with a 20 degree threshold, an angle of 15 degrees removes the entities.
        if (angle < maxAngleDegrees) {
            for (Entity ent : handle.bukkitEntities()) {
                if (!ent.isDead()) ent.remove();
            }
        }
    }
}
