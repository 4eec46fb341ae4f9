/*
 * Maps a type name to a factory that builds a BackroomsEntity from an id and a config section;
 * factories are registered first, then instances are created by type name.
 */
package com.f66.backrooms.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.bukkit.configuration.ConfigurationSection;

/**
 * 实体类型注册表，按类型名称创建 BackroomsEntity 实例。
 */
public class EntityTypeRegistry {

    private final Map<String, BiFunction<String, ConfigurationSection, BackroomsEntity>> factories = new HashMap<>();

    public void register(String type, BiFunction<String, ConfigurationSection, BackroomsEntity> factory) {
        // Registering the same type again replaces the earlier factory.
        factories.put(type, factory);
    }

    public BackroomsEntity create(String type, String id, ConfigurationSection config) {
        BiFunction<String, ConfigurationSection, BackroomsEntity> factory = factories.get(type);
        // An unregistered type yields null rather than an exception, so callers check the result.
        if (factory == null) return null;
        return factory.apply(id, config);
    }
}
