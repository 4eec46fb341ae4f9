/*
 * Turns each live armor stand of a handle toward the player at a configurable tick interval. It
 * flags the handle for despawn once the player comes within a set distance. Flags are keyed by
 * instance id, read by shouldDespawn and cleared by onDespawn, so one behavior object can track
 * several handles.
 */
package com.f66.backrooms.entity.behavior.impl;

import com.f66.backrooms.entity.EntityHandle;
import com.f66.backrooms.entity.EntityUtil;
import com.f66.backrooms.entity.behavior.EntityBehavior;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * 原地凝视行为：实体始终面向玩家，不移动。
 * 当玩家靠近到指定距离内时标记为应消失。
 *
 * YAML 参数：
 *   rotate_interval_ticks: 1  // 旋转频率（每 N tick 更新一次朝向）
 *   despawn_distance: 6.0     // 玩家靠近到此距离时消失
 */
public class StationaryStareBehavior implements EntityBehavior {

    private int  rotateIntervalTicks;
    private double despawnDistance;

    /**
     * One timestamp is shared across every handle ticked by this instance.
     */
    private long lastRotateTick = 0;
    private final Map<UUID, Boolean> despawnFlags = new HashMap<>();

    public StationaryStareBehavior() {
        this(1);
    }

    public StationaryStareBehavior(int rotateIntervalTicks) {
        this.rotateIntervalTicks = rotateIntervalTicks;
        this.despawnDistance     = 6.0;
    }

    @Override
    public void loadConfig(ConfigurationSection p) {
        if (p == null) return;
        rotateIntervalTicks = p.getInt("rotate_interval_ticks", rotateIntervalTicks);
        despawnDistance     = p.getDouble("despawn_distance",   despawnDistance);
    }

    @Override
    public void tick(EntityHandle handle, Player player) {
        long now = Bukkit.getCurrentTick();
        // With an interval of 3 and the last rotation at tick 100, the next rotation happens at
        // tick 103.
        if (now - lastRotateTick >= rotateIntervalTicks) {
            lastRotateTick = now;
            for (Entity e : handle.bukkitEntities()) {
                if (e instanceof ArmorStand as && !as.isDead()) {
                    EntityUtil.facePlayer(as, player);
                }
            }
        }

        // Once set, the flag stays until onDespawn, even if the player backs away.
        if (EntityUtil.distanceTo(handle, player) < despawnDistance) {
            despawnFlags.put(handle.instanceId(), true);
        }
    }

    @Override
    public boolean shouldDespawn(EntityHandle handle) {
        // A handle with no entry reads as false.
        return Boolean.TRUE.equals(despawnFlags.get(handle.instanceId()));
    }

    @Override
    public void onDespawn(EntityHandle handle) {
        despawnFlags.remove(handle.instanceId());
    }
}
