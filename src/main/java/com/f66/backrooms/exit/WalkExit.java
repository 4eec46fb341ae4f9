/*
 * Reports a level exit once the player is far enough from the world spawn, measured only on the
 * horizontal plane, with the threshold read from the objective section.
 */
package com.f66.backrooms.exit;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.player.BackroomsPlayerState;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * 步行出口：玩家离世界出生点的水平距离达到关卡 objective 的 walk（默认 600）格时触发。
 */
public final class WalkExit extends ConfigExit {

    private final BackroomsPlugin core;

    public WalkExit(BackroomsPlugin core, ConfigurationSection cfg) {
        super(cfg);
        this.core = core;
    }

    @Override
    public boolean check(Player player, BackroomsPlayerState state) {
        ConfigurationSection objective = objective(core, player);
        // A missing section or key gives 600, and zero or negative values are raised to 1.
        int walk = Math.max(1, objective == null ? 600 : objective.getInt("walk", 600));
        Location at = player.getLocation();
        Location spawn = player.getWorld().getSpawnLocation();
        // Height is ignored: a player 300 blocks east and 400 blocks south of spawn is 500 away,
        // still short of the default 600.
        return Math.hypot(at.getX() - spawn.getX(), at.getZ() - spawn.getZ()) >= walk;
    }
}
