/*
 * Callers read a level's id, name, exit triggers and per-event settings through this interface,
 * and notify it when a player arrives or leaves.
 */
package com.f66.backrooms.level;

import com.f66.backrooms.exit.ExitTrigger;
import com.f66.backrooms.player.BackroomsPlayerState;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * 一个后室关卡：一个独立的世界，加上它的名称、出口和事件配置。
 */
public interface BackroomsLevel {

    /** 关卡 ID（level_0 ... raid_2）。 */
    String getId();

    String getDisplayName();

    /** 玩家已到达（传送之后）。 */
    void onPlayerEnter(Player player, BackroomsPlayerState state);

    /** 玩家离开本关卡。 */
    void onPlayerLeave(Player player, BackroomsPlayerState state);

    /**
     * ConfigDrivenLevel returns its own list here, filled once in its constructor.
     */
    List<ExitTrigger> getExitTriggers();

    /** 事件的关卡配置（events.<id>），没有则为 null。 */
    ConfigurationSection getEventConfig(String eventId);
}
