/*
 * Base for exits defined in a level's exits list. The constructor reads the shared keys into a
 * SimpleExit, and getId, getTargetLevelId and playTransitionSequence delegate to it. Subclasses
 * only implement check. objective gives subclasses the objective section of the player's current
 * level.
 */
package com.f66.backrooms.exit;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.level.ConfigDrivenLevel;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * 关卡文件 exits 列表里的一个出口：id、target 和过场（message、blindness_ticks、delay_ticks）
 * 交给 SimpleExit，子类只决定何时触发。
 */
abstract class ConfigExit implements ExitTrigger {

    private final SimpleExit sequence;

    ConfigExit(ConfigurationSection cfg) {
        String type = cfg.getString("type", "");
        // Defaults: the id falls back to the type, the target to "overworld", the message key to
        // "exit.<type>", blindness to 60 ticks and delay to 20 ticks.
        this.sequence = new SimpleExit(cfg.getString("id", type), cfg.getString("target", "overworld"),
                cfg.getString("message", "exit." + type), cfg.getInt("blindness_ticks", 60), cfg.getInt("delay_ticks", 20));
    }

    @Override
    public String getId() { return sequence.getId(); }

    @Override
    public String getTargetLevelId() { return sequence.getTargetLevelId(); }

    @Override
    public void playTransitionSequence(Player player, Runnable onComplete) {
        sequence.playTransitionSequence(player, onComplete);
    }

    /** 玩家所在关卡的 objective 段，没有则为 null。 */
    static ConfigurationSection objective(BackroomsPlugin core, Player player) {
        // Returns null when the player's world has no level or its level is not config-driven.
        return core.getLevelRegistry().getByWorld(player.getWorld()) instanceof ConfigDrivenLevel level
                ? level.getObjectiveConfig() : null;
    }
}
