/*
 * An exit that fires when the player drops below the bottom layer of the level's pit. The bottom
 * comes from objective bottom_y, otherwise 10 blocks below the world spawn height, and never lies
 * below the world's minimum height.
 */
package com.f66.backrooms.exit;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.player.BackroomsPlayerState;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * 坠落出口：玩家落到目标挖出的坑、竖井、排水口或水池的底部（关卡 objective 的 bottom_y，
 * 没有则与 Objectives 一样取地面下 10 格）时触发。
 */
public final class FallExit extends ConfigExit {

    private final BackroomsPlugin core;

    public FallExit(BackroomsPlugin core, ConfigurationSection cfg) {
        super(cfg);
        this.core = core;
    }

    @Override
    public boolean check(Player player, BackroomsPlayerState state) {
        World world = player.getWorld();
        ConfigurationSection objective = objective(core, player);
        int floor = world.getSpawnLocation().getBlockY();
        // With spawn Y 64 and no objective, bottom is 54, so the exit fires once the player's Y is
        // below 55.
        int bottom = objective == null ? floor - 10 : objective.getInt("bottom_y", floor - 10);
        // 坑底那一层（不会低于世界底部）。
        return player.getLocation().getY() < Math.max(world.getMinHeight(), bottom) + 1;
    }
}
