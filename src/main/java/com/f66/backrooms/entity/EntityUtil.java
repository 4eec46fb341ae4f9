/*
 * Static helpers for engine entities. buildProfileFromUrl makes a skin profile from a texture URL
 * with no network access. facePlayer turns an entity horizontally toward a player. distanceTo
 * measures from a handle's first Bukkit entity, or its spawn location, to a player.
 */
package com.f66.backrooms.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * 实体相关的静态工具：皮肤档案、朝向和距离。
 */
public final class EntityUtil {

    private EntityUtil() {
    }

    /**
     * 用皮肤贴图 URL（https://textures.minecraft.net/texture/...）构建档案。
     * UUID 由 URL 推出，同一皮肤的头颅可以叠放；不访问网络。
     */
    public static PlayerProfile buildProfileFromUrl(String url) {
        // nameUUIDFromBytes gives the same UUID for the same URL string, so heads made from one
        // URL carry identical profiles.
        PlayerProfile profile = Bukkit.createProfile(UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)));
        // The textures JSON is Base64-encoded and stored as the "textures" property, the form in
        // which clients read skin URLs.
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}";
        profile.setProperty(new ProfileProperty("textures",
                Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))));
        return profile;
    }

    /** 让实体水平转向玩家（生物的标准偏航角），俯仰角不变。 */
    public static void facePlayer(Entity entity, Player player) {
        Location from = entity.getLocation();
        Location to = player.getLocation();
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // When the horizontal offset is almost zero, under 0.001 blocks, the angle is meaningless,
        // so the rotation is left unchanged.
        if (dx * dx + dz * dz < 1e-6) return;
        // Same yaw convention as spawning: a player 3 blocks toward -Z gives atan2(0, -3), that is
        // 180, which faces -Z.
        entity.setRotation((float) Math.toDegrees(Math.atan2(-dx, dz)), entity.getPitch());
    }

    /**
     * 句柄主体（第一个 Bukkit 实体，没有时用生成位置）到玩家的距离；
     * 不在同一世界时为无穷大。
     */
    public static double distanceTo(EntityHandle handle, Player player) {
        Location at = handle.bukkitEntities().isEmpty() ? handle.spawnLocation()
                : handle.bukkitEntities().get(0).getLocation();
        // Infinity makes any "within range" comparison fail for entities in another world or with
        // no world.
        if (at == null || at.getWorld() == null || !at.getWorld().equals(player.getWorld())) {
            return Double.POSITIVE_INFINITY;
        }
        return at.distance(player.getLocation());
    }
}
