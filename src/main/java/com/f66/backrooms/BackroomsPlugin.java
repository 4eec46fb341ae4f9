package com.f66.backrooms;

import com.f66.backrooms.advancement.AdvancementManager;
import com.f66.backrooms.exit.TransitionManager;
import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.level.LevelRegistry;
import com.f66.backrooms.player.PlayerStateManager;
import com.f66.backrooms.world.BlockLedger;
import com.f66.backrooms.world.Timers;

import java.io.File;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class, the core every module reaches through its getters: it reads and
 * upgrades config.yml, loads the texts, the levels and their worlds, starts the parts, then
 * stops and saves them on disable.
 */
public final class BackroomsPlugin extends JavaPlugin {

    // Block ledger: blocks tracked at most, and the minutes after which an edit is put back.
    private static final int LEDGER_MAX_TRACKED = 20_000;
    private static final int LEDGER_MIN_MINUTES = 15;
    private static final int LEDGER_MAX_MINUTES = 45;

    private Timers timers;
    private LevelRegistry levelRegistry;
    private PlayerStateManager playerStateManager;
    private AdvancementManager advancementManager;
    private TransitionManager transitionManager;
    private BlockLedger blockLedger;

    public JavaPlugin getJavaPlugin() {
        return this;
    }

    public Timers getTimers() {
        return timers;
    }

    public LevelRegistry getLevelRegistry() {
        return levelRegistry;
    }

    public PlayerStateManager getPlayerStateManager() {
        return playerStateManager;
    }

    public AdvancementManager getAdvancementManager() {
        return advancementManager;
    }

    public TransitionManager getTransitionManager() {
        return transitionManager;
    }

    /** Forgets what the modules keep of a player who left the Backrooms. */
    public void clearPlayer(UUID player) {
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

        levelRegistry = new LevelRegistry(this);
        levelRegistry.saveDefaults();
        if (upgraded) {
            ConfigUpgrade.attackersFromStart(this);
        }
        levelRegistry.load(upgraded && getConfig().getBoolean("worlds.regenerate_on_upgrade", false));
        playerStateManager = new PlayerStateManager();
        advancementManager = new AdvancementManager(levelRegistry);

        blockLedger = new BlockLedger(LEDGER_MAX_TRACKED, LEDGER_MIN_MINUTES, LEDGER_MAX_MINUTES);
        BlockLedger.current = blockLedger;
        blockLedger.load(ledgerFolder());
        getServer().getPluginManager().registerEvents(blockLedger, this);

        transitionManager = new TransitionManager(this);
        getServer().getPluginManager().registerEvents(transitionManager, this);

        Bukkit.getScheduler().runTaskTimer(this, () -> {
            blockLedger.tick();
            transitionManager.tick();
        }, 1L, 1L);
        Bukkit.getScheduler().runTaskTimer(this, () -> blockLedger.saveLater(this), 1200L, 1200L);
        getLogger().info("Backrooms " + getDescription().getVersion() + " enabled");
    }

    @Override
    public void onDisable() {
        if (transitionManager != null) {
            transitionManager.save();
        }
        if (blockLedger != null) {
            // The entries in unloaded chunks are saved; the blocks of the loaded ones go back
            // now, as when their chunks unload.
            blockLedger.save(ledgerFolder());
            for (World world : Bukkit.getWorlds()) {
                blockLedger.revertAll(world);
            }
            BlockLedger.current = null;
        }
        getLogger().info("Backrooms disabled");
    }

    private File ledgerFolder() {
        return new File(getDataFolder(), "ledger");
    }
}
