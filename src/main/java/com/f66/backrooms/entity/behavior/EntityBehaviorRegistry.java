/*
 * Maps string keys to behavior factories, so each create call builds a fresh behavior from the
 * stored supplier.
 */
package com.f66.backrooms.entity.behavior;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 行为注册表。按 key 保存行为工厂，每次调用 create 时由工厂生成行为实例。
 */
public class EntityBehaviorRegistry {

    private final Map<String, Supplier<EntityBehavior>> factories = new HashMap<>();

    public void register(String key, Supplier<EntityBehavior> factory) {
        // Registering a key that already exists replaces its earlier factory.
        factories.put(key, factory);
    }

    /** 从工厂创建行为实例；未注册的 key 返回 null */
    public EntityBehavior create(String key) {
        Supplier<EntityBehavior> s = factories.get(key);
        return s == null ? null : s.get();
    }
}
