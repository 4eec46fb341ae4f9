package com.f66.backrooms.entity.behavior;

import com.f66.backrooms.entity.EntityHandle;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * 实体行为：由 BackroomsEntity 在每刻调用，驱动句柄里的 Bukkit 实体。
 * 行为实例可以带状态，每个实例由注册表的工厂单独创建。
 */
public interface EntityBehavior {

    /**
     * 每刻调用一次。
     * @param handle 运行中的实体句柄
     * @param player 目标玩家
     */
    void tick(EntityHandle handle, Player player);

    /** 从实例配置段的 params 加载参数；默认不读取任何参数。 */
    default void loadConfig(ConfigurationSection params) {
    }

    /** 行为认为该实例应当消失时返回 true。 */
    default boolean shouldDespawn(EntityHandle handle) {
        // Asked by ConfiguredEntity.expired on each spawner pass. The default never ends an
        // instance early.
        return false;
    }

    /** 实例被销毁时调用，用于清理行为自身保存的状态。 */
    default void onDespawn(EntityHandle handle) {
    }
}
