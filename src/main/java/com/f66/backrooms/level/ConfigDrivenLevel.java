package com.f66.backrooms.level;

import com.f66.backrooms.exit.ExitTrigger;
import com.f66.backrooms.player.BackroomsPlayerState;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * 由关卡文件 levels/<id>.yml 定义的关卡：display_name、events.<id>、objective。
 */
public class ConfigDrivenLevel implements BackroomsLevel {

    private final String id;
    private final ConfigurationSection file;

    public ConfigDrivenLevel(String id, ConfigurationSection file) {
        this.id = id;
        this.file = file;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return file.getString("display_name", id);
    }

    @Override
    public void onPlayerEnter(Player player, BackroomsPlayerState state) {
    }

    @Override
    public void onPlayerLeave(Player player, BackroomsPlayerState state) {
    }

    @Override
    public List<ExitTrigger> getExitTriggers() {
        return List.of();
    }

    @Override
    public ConfigurationSection getEventConfig(String eventId) {
        return file.getConfigurationSection("events." + eventId);
    }

    /** 关卡目标（objective 段），没有则为 null。 */
    public ConfigurationSection getObjectiveConfig() {
        return file.getConfigurationSection("objective");
    }
}
