package com.f66.backrooms.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * 运行中的实体句柄。
 *
 * @param entityId       实体配置 ID
 * @param instanceId     唯一实例 ID
 * @param bukkitEntities 此实体关联的所有 Bukkit 实体
 * @param targetPlayerUuid 目标玩家 UUID
 * @param spawnLocation  生成位置
 * @param spawnTick      生成游戏刻
 */
public record EntityHandle(
    String entityId,
    UUID instanceId,
    List<Entity> bukkitEntities,
    UUID targetPlayerUuid,
    Location spawnLocation,
    long spawnTick
) {}
