/*
 * Defines the contract each configurable monster type implements so the core system can load,
 * spawn, tick, expire and despawn instances without knowing the concrete type. Instances are
 * tracked through EntityHandle values returned by spawn and passed back to tick, expired and
 * despawn. Default methods mean no per-player cap, no aggression, no light limit and no expiry.
 */
package com.f66.backrooms.entity;

import com.f66.backrooms.player.BackroomsPlayerState;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * 后室敌人/实体接口。
 *
 * 每个实现代表一种可配置的怪物类型，负责自己的生成条件判断和实体创建。
 * 核心系统通过此接口统一调用，无需感知具体怪物类型。
 */
public interface BackroomsEntity{

    /**
     * 返回此实体的配置 ID。
     */
    String getId();

    /**
     * 每个玩家同时存在的最大实例数。
     * -1 表示无限制。
     */
    default int maxPerPlayer() { return -1; }

    /**
     * 此实体是否会主动攻击玩家。
     */
    default boolean aggressive() { return false; }

    /**
     * 此实体在指定位置生成时的最大允许光照等级。
     * 光照等级 > 此值时不生成。-1 表示无限制。
     */
    default int maxLight() { return -1; }

    /**
     * 带光照等级的生成条件检查。
     */
    default boolean shouldSpawn(Player player, BackroomsPlayerState state,
                                 double lightLevel, boolean directLight) {
        // By default the light-aware overload ignores lightLevel and directLight and falls back to
        // the two-argument check, so an implementation that wants maxLight to matter overrides
        // this overload.
        return shouldSpawn(player, state);
    }

    /**
     * 从配置段加载实体特定参数。
     */
    void loadConfig(ConfigurationSection section);

    /**
     * 尝试生成此实体。
     * @return 成功返回 handle，条件不满足返回 null
     */
    EntityHandle spawn(Location loc, Player target);

    /**
     * 销毁某个实例。
     */
    void despawn(EntityHandle handle);

    /**
     * 每刻调用，允许实体执行 AI 逻辑。
     */
    void tick(EntityHandle handle);

    /**
     * 检查实例是否过期。
     */
    default boolean expired(EntityHandle handle) { return false; }

    /**
     * 检查某玩家是否满足生成条件。
     */
    boolean shouldSpawn(Player player, BackroomsPlayerState state);
}
