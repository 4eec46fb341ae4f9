package com.f66.backrooms;

import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.world.Timers;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class, the core every module reaches through its getters: it reads and
 * upgrades config.yml, loads the texts and starts the parts, then stops them on disable.
 */
public final class BackroomsPlugin extends JavaPlugin {

    private Timers timers;

    public JavaPlugin getJavaPlugin() {
        return this;
    }

    public Timers getTimers() {
        return timers;
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        boolean upgraded = ConfigUpgrade.upgrade(getConfig(), ConfigUpgrade.jarDefaults(this));
        if (upgraded) {
            saveConfig();
            getLogger().info("config.yml upgraded to version " + ConfigUpgrade.VERSION);
        }
        Lang.carica(this, getConfig().getString("language", Lang.BASE));
        // One tick: a hot loop slower than that is worth a warning.
        timers = new Timers(getLogger(), 50);
        getLogger().info("Backrooms " + getDescription().getVersion() + " enabled");
    }

    @Override
    public void onDisable() {
        getLogger().info("Backrooms disabled");
    }
}
