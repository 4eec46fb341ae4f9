/*
 * Turns a skin string into a Paper player profile and puts it on a player-head item. A skin URL
 * becomes a textured profile, and a player name becomes a name-only profile, with no network
 * lookup.
 */
package com.f66.backrooms.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * 外观构建：带皮肤的玩家头颅。
 */
public final class AppearanceBuilder {

    /** 合法的玩家名（1 到 16 个字母、数字或下划线）。 */
    private static final Pattern PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private AppearanceBuilder() {
    }

    /**
     * 玩家头颅。skin 为皮肤贴图 URL 或玩家名：URL 直接写入贴图，
     * 玩家名只写入档案名，皮肤由客户端解析，这里不做网络查询。
     * 为空或无法识别时返回没有皮肤的头颅。
     */
    public static ItemStack createPlayerHead(String skin) {
        // The head is created first, so empty or unrecognised input still yields a plain head
        // rather than null.
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        PlayerProfile profile = profileOf(skin);
        if (profile != null) {
            head.editMeta(SkullMeta.class, m -> m.setPlayerProfile(profile));
        }
        return head;
    }

    /** 皮肤字符串对应的档案（URL 或玩家名），无法识别时为 null。 */
    static PlayerProfile profileOf(String skin) {
        if (skin == null || skin.isBlank()) return null;
        String s = skin.trim();
        if (s.startsWith("http://") || s.startsWith("https://")) {
            return EntityUtil.buildProfileFromUrl(s);
        }
        return PLAYER_NAME.matcher(s).matches() ? Bukkit.createProfile(s) : null;
    }
}
