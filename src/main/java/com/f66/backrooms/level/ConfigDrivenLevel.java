/*
 * Builds a level from its YAML tree. The constructor turns each map in exits into an ExitTrigger
 * and each subsection of entity_instances into a BackroomsEntity, and drops any entry whose
 * registry returns null. Exits and entities are built only there. The name, event and objective
 * getters read the held section on every call. The enter and leave hooks do nothing.
 */
package com.f66.backrooms.level;

import com.f66.backrooms.entity.BackroomsEntity;
import com.f66.backrooms.entity.EntityTypeRegistry;
import com.f66.backrooms.exit.ExitTrigger;
import com.f66.backrooms.exit.ExitTriggerRegistry;
import com.f66.backrooms.player.BackroomsPlayerState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * 由关卡文件 levels/<id>.yml 定义的关卡：display_name、events.<id>、objective、
 * exits（出口列表，type 选择工厂）和 entity_instances.<id>（关卡里的实体）。
 */
public class ConfigDrivenLevel implements BackroomsLevel {

    private final String id;
    private final ConfigurationSection file;
    private final List<ExitTrigger> exits = new ArrayList<>();
    private final List<BackroomsEntity> entities = new ArrayList<>();

    public ConfigDrivenLevel(String id, ConfigurationSection file, ExitTriggerRegistry exitTypes,
                             EntityTypeRegistry entityTypes) {
        this.id = id;
        this.file = file;
        for (Map<?, ?> entry : file.getMapList("exits")) {
            // The exits list holds plain maps, so each one is wrapped in a throwaway section under
            // the key exit, and the factory can read it with the usual getters.
            ConfigurationSection cfg = new YamlConfiguration().createSection("exit", entry);
            // A missing type becomes the empty string; whatever the registry does with it, a null
            // result makes the entry be skipped.
            ExitTrigger exit = exitTypes.create(cfg.getString("type", ""), cfg);
            if (exit != null) {
                exits.add(exit);
            }
        }
        ConfigurationSection instances = file.getConfigurationSection("entity_instances");
        if (instances != null) {
            for (String key : instances.getKeys(false)) {
                ConfigurationSection cfg = instances.getConfigurationSection(key);
                // A key whose value is not a section is skipped; the key itself is passed as the
                // entity's id argument.
                BackroomsEntity entity = cfg == null ? null : entityTypes.create(cfg.getString("type", ""), key, cfg);
                if (entity != null) {
                    entities.add(entity);
                }
            }
        }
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
        return exits;
    }

    /** 关卡的实体（entity_instances 段里的每一个）。 */
    public List<BackroomsEntity> getEntityInstances() {
        return entities;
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
