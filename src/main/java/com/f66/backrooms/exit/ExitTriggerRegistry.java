/*
 * Keeps a map from trigger type id to a factory that builds an ExitTrigger from a configuration
 * section. register adds or replaces a factory, and create looks one up and applies it to the
 * given section.
 */
package com.f66.backrooms.exit;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

public class ExitTriggerRegistry {

    private final Map<String, Function<ConfigurationSection, ExitTrigger>> factories = new HashMap<>();

    public void register(String typeId, Function<ConfigurationSection, ExitTrigger> factory) {
        factories.put(typeId, factory);
    }

    @Nullable
    public ExitTrigger create(String typeId, ConfigurationSection cfg) {
        var f = factories.get(typeId);
        // Returns null when no factory is registered for the id, without touching the section.
        return f != null ? f.apply(cfg) : null;
    }

    public boolean has(String typeId) { return factories.containsKey(typeId); }

    public Set<String> getTypeIds() { return factories.keySet(); }
}
