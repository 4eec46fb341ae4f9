/*
 * Boots and tears down the Backrooms plug-in. onEnable reads and upgrades the configuration and
 * loads the texts. It fills the behaviour, entity and exit factories before handing them to the
 * level registry, then builds each module from its config section, registers the listeners, starts
 * the timed modules and schedules three repeating tasks. Modules are held in fields and reach one
 * another through the getters; four are also published in static current fields. Once a second,
 * track feeds every player in play in a level to the per-second modules and checks that level's
 * exits. onDisable stops the modules, saves transitions and the block ledger, and reverts ledger
 * blocks in every world.
 */
package com.f66.backrooms;

import com.f66.backrooms.advancement.AdvancementManager;
import com.f66.backrooms.api.ApiImpl;
import com.f66.backrooms.api.BackroomsApi;
import com.f66.backrooms.chat.Notices;
import com.f66.backrooms.command.BackroomsCommand;
import com.f66.backrooms.command.Console;
import com.f66.backrooms.entity.EntitySpawner;
import com.f66.backrooms.entity.EntityTypeRegistry;
import com.f66.backrooms.entity.behavior.EntityBehaviorRegistry;
import com.f66.backrooms.exit.ExitTrigger;
import com.f66.backrooms.exit.ExitTriggerRegistry;
import com.f66.backrooms.exit.TransitionManager;
import com.f66.backrooms.fear.Apparitions;
import com.f66.backrooms.fear.Dark;
import com.f66.backrooms.fear.Director;
import com.f66.backrooms.fear.Gaze;
import com.f66.backrooms.fear.RaidScares;
import com.f66.backrooms.fear.Scares;
import com.f66.backrooms.fear.SignTurn;
import com.f66.backrooms.fear.Smiler;
import com.f66.backrooms.fear.Stretch;
import com.f66.backrooms.hunt.Hiding;
import com.f66.backrooms.hunt.Ombra;
import com.f66.backrooms.hunt.Segugio;
import com.f66.backrooms.item.KeepInside;
import com.f66.backrooms.item.Supplies;
import com.f66.backrooms.item.Torch;
import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.level.BackroomsLevel;
import com.f66.backrooms.level.Kits;
import com.f66.backrooms.level.LevelRegistry;
import com.f66.backrooms.listener.Disc11JukeboxListener;
import com.f66.backrooms.loop.Loop;
import com.f66.backrooms.mind.Mind;
import com.f66.backrooms.mind.Visor;
import com.f66.backrooms.objective.Objectives;
import com.f66.backrooms.pack.LimboPack;
import com.f66.backrooms.player.BackroomsPlayerState;
import com.f66.backrooms.player.PlayerStateManager;
import com.f66.backrooms.player.Stamina;
import com.f66.backrooms.raid.Raid;
import com.f66.backrooms.world.BlockLedger;
import com.f66.backrooms.world.Heat;
import com.f66.backrooms.world.Timers;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class, the core every module reaches through its getters: it reads and
 * upgrades config.yml, loads the texts, the levels and their worlds, creates and starts the
 * modules, runs the per-second tracker, then stops and saves them on disable.
 */
public final class BackroomsPlugin extends JavaPlugin {

    // Block ledger: blocks tracked at most, and the minutes after which an edit is put back.
    private static final int LEDGER_MAX_TRACKED = 20_000;
    private static final int LEDGER_MIN_MINUTES = 15;
    private static final int LEDGER_MAX_MINUTES = 45;

    /**
     * Created first in onEnable; the timers subcommand of /bckr reads and resets it through
     * getTimers.
     */
    private Timers timers;
    private LevelRegistry levelRegistry;
    private PlayerStateManager playerStateManager;
    private AdvancementManager advancementManager;
    private TransitionManager transitionManager;
    /**
     * Also published as BlockLedger.current while enabled; onDisable sets that static reference
     * back to null after saving and reverting.
     */
    private BlockLedger blockLedger;
    private EntitySpawner entitySpawner;
    private Torch torch;
    private Visor visor;
    private Notices notices;
    private Heat heat;
    private Hiding hiding;
    private Stamina stamina;
    private RaidScares raidScares;
    private Director director;
    private Dark dark;
    private Smiler smiler;
    private Mind mind;
    private Ombra ombra;
    private Segugio segugio;
    private Loop loop;
    private Supplies supplies;
    private Objectives objectives;
    /**
     * Assigned late in onEnable; both onDisable and the command check it for null before using it.
     */
    private Raid raid;
    private BackroomsApi api;

    public JavaPlugin getJavaPlugin() {
        return this;
    }

    /**
     * Like every getter here, this returns null until onEnable has assigned the field.
     */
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

    public EntitySpawner getEntitySpawner() {
        return entitySpawner;
    }

    public Torch getTorch() {
        return torch;
    }

    public Visor getVisor() {
        return visor;
    }

    public Notices getNotices() {
        return notices;
    }

    public Heat getHeat() {
        return heat;
    }

    public Hiding getHiding() {
        return hiding;
    }

    public Stamina getStamina() {
        return stamina;
    }

    public Director getDirector() {
        return director;
    }

    public Dark getDark() {
        return dark;
    }

    public Smiler getSmiler() {
        return smiler;
    }

    public Mind getMind() {
        return mind;
    }

    public Ombra getOmbra() {
        return ombra;
    }

    public Segugio getSegugio() {
        return segugio;
    }

    public Loop getLoop() {
        return loop;
    }

    public Raid getRaid() {
        return raid;
    }

    public BackroomsApi getApi() {
        return api;
    }

    /** The start kit of a level (the torch first). */
    public List<ItemStack> kitFor(String levelId) {
        return Kits.forLevel(levelId);
    }

    /** Forgets what the modules keep of a player who left the Backrooms. */
    public void clearPlayer(UUID id) {
        entitySpawner.despawnFor(id);
        director.forget(id);
        dark.forget(id);
        ombra.forget(id);
        segugio.forget(id);
        smiler.forget(id);
        hiding.forget(id);
        objectives.forget(id);
        mind.forget(id);
        visor.forget(id);
        supplies.forget(id);
        torch.forget(id);
        loop.forget(id);
        stamina.forget(id);
        Gaze.forget(id);
        // Heat and notices take a Player object, so they are cleared only while the id still
        // resolves to an online player; every module above is cleared by UUID even after the
        // player has left.
        Player player = Bukkit.getPlayer(id);
        if (player != null) {
            heat.forget(player);
            notices.forget(player);
        }
    }

    @Override
    public void onEnable() {
        // Bukkit copies the bundled config.yml only when none exists yet, so an existing file
        // keeps its values and goes through the upgrade below.
        saveDefaultConfig();
        // The flag is true when ConfigUpgrade reports a change; the file is then rewritten, and
        // the same flag later gates attackersFromStart and world regeneration during level
        // loading.
        boolean upgraded = ConfigUpgrade.upgrade(getConfig(), ConfigUpgrade.jarDefaults(this));
        if (upgraded) {
            saveConfig();
            getLogger().info("config.yml upgraded to version " + ConfigUpgrade.VERSION);
        }
        // Texts must load before the advancement definitions and modules that call Lang; the
        // language falls back to Lang.BASE when the key is absent.
        Lang.carica(this, getConfig().getString("language", Lang.BASE));
        // One tick: a hot loop slower than that is worth a warning.
        timers = new Timers(getLogger(), 50);

        // The three registries are filled here because LevelRegistry receives the exit and entity
        // type registries when it is constructed.
        ExitTriggerRegistry exitTypes = new ExitTriggerRegistry();
        EntityTypeRegistry entityTypes = new EntityTypeRegistry();
        EntityBehaviorRegistry behaviors = new EntityBehaviorRegistry();
        // Behaviours: approach at 0.2 blocks a tick while unseen; flee when looked at within 30 degrees and 32 blocks.
        behaviors.register("approach", () -> new com.f66.backrooms.entity.behavior.impl.ApproachPlayerBehavior(0.2));
        behaviors.register("flee_on_look",
                () -> new com.f66.backrooms.entity.behavior.impl.FleeOnLookBehavior(30.0, 32.0));
        behaviors.register("stare", com.f66.backrooms.entity.behavior.impl.StationaryStareBehavior::new);
        // The figure entity type is handed the behaviour registry, which is why the three
        // behaviours are registered before it.
        entityTypes.register("figure",
                (id, section) -> new com.f66.backrooms.entity.ConfiguredEntity(id, section, behaviors));
        exitTypes.register("books", cfg -> new com.f66.backrooms.exit.BooksExit(this, cfg));
        exitTypes.register("fall", cfg -> new com.f66.backrooms.exit.FallExit(this, cfg));
        exitTypes.register("walk", cfg -> new com.f66.backrooms.exit.WalkExit(this, cfg));
        // Unlike the other exits, terminal uses TerminalExit's one-argument constructor and gets
        // only the section, not the plugin.
        exitTypes.register("terminal", com.f66.backrooms.exit.TerminalExit::new);

        levelRegistry = new LevelRegistry(this, exitTypes, entityTypes);
        levelRegistry.saveDefaults();
        if (upgraded) {
            // Runs only on an upgrade, after the level defaults are written and before the levels
            // are loaded.
            ConfigUpgrade.attackersFromStart(this);
        }
        // Worlds are regenerated only when the config was just upgraded and
        // worlds.regenerate_on_upgrade is true; the key defaults to false.
        levelRegistry.load(upgraded && getConfig().getBoolean("worlds.regenerate_on_upgrade", false));
        playerStateManager = new PlayerStateManager();
        // AdvancementManager defines one advancement per registered level in its constructor, so
        // it must be built after load.
        advancementManager = new AdvancementManager(levelRegistry);

        blockLedger = new BlockLedger(LEDGER_MAX_TRACKED, LEDGER_MIN_MINUTES, LEDGER_MAX_MINUTES);
        // Published statically before loading and before the ledger is registered as a listener.
        BlockLedger.current = blockLedger;
        blockLedger.load(ledgerFolder());
        listen(blockLedger);

        transitionManager = new TransitionManager(this);
        listen(transitionManager);

        // Senses, items and the cards of the Director's deck.
        torch = new Torch(this, levelRegistry);
        torch.loadConfig(section("torch"));
        listen(torch);
        visor = new Visor(this, levelRegistry);
        // Visor, Hiding and later Objectives are also stored in static current fields, each
        // assigned right after construction.
        Visor.current = visor;
        listen(visor);
        notices = new Notices(this, levelRegistry);
        notices.loadConfig(section("notices"));
        listen(notices);
        LimboPack pack = new LimboPack(this, levelRegistry);
        pack.loadConfig(section("pack"));
        listen(pack);
        heat = new Heat();
        heat.loadConfig(section("heat"));
        listen(heat);
        stamina = new Stamina(this);
        stamina.loadConfig(section("stamina"), section("noise"));
        listen(stamina);
        hiding = new Hiding();
        Hiding.current = hiding;
        // Hiding takes the stamina module, so stamina has to exist first.
        hiding.setStamina(stamina);
        hiding.loadConfig(section("hiding"));
        // Gaze is used only through static methods: configured here, started with the other timed
        // modules and stopped in onDisable.
        Gaze.loadConfig(section("attention"));
        // Scares, Apparitions, Stretch and SignTurn are not kept in fields; they are reachable
        // only through the Director that receives them below.
        Scares scares = new Scares(this);
        Apparitions apparitions = new Apparitions(this);
        apparitions.loadMinecart(section("minecart"));
        Stretch stretch = new Stretch(this);
        stretch.loadConfig(section("stretch"));
        SignTurn signTurn = new SignTurn(this);
        signTurn.loadConfig(section("signs"));
        raidScares = new RaidScares(this);
        raidScares.loadConfig(section("raid_scares"));
        listen(raidScares);

        // The hunters, sanity, the Director and its blackouts.
        smiler = new Smiler(this);
        smiler.loadConfig(section("smiler"));
        mind = new Mind(this);
        mind.loadConfig(section("sanity"), section("peripherals"));
        // Mind also reads the ombra section, separately from Ombra's own loadConfig below.
        mind.loadSure(section("ombra"));
        listen(mind);
        ombra = new Ombra(this);
        ombra.loadConfig(section("ombra"));
        segugio = new Segugio(this);
        segugio.loadConfig(section("segugio"));
        loop = new Loop(this);
        loop.loadConfig(section("loop"));
        listen(loop);
        supplies = new Supplies(this);
        supplies.loadConfig(section("supplies"));
        listen(supplies);
        // KeepInside is only registered as a listener; no reference to it is kept.
        listen(new KeepInside(this));
        // The Director is built after every card source it takes, including raidScares, and reads
        // the darkness.figure subsection as well as its own sections.
        director = new Director(this, scares, apparitions, stretch, signTurn, raidScares);
        director.loadConfig(section("director"), section("events"), section("darkness.figure"));
        dark = new Dark(this);
        dark.loadConfig(section("darkness"));

        entitySpawner = new EntitySpawner(this);
        entitySpawner.loadConfig(section("backrooms.entity_spawner"));
        listen(entitySpawner);

        // The desk books: a written book with one page drawn from the texts.
        objectives = new Objectives(this, random -> {
            ItemStack book = new ItemStack(org.bukkit.Material.WRITTEN_BOOK);
            List<String> pages = Lang.lista("objective.book.pages");
            book.editMeta(org.bukkit.inventory.meta.BookMeta.class, meta -> {
                meta.setTitle(Lang.t("objective.book.title"));
                meta.setAuthor(Lang.t("objective.book.author"));
                meta.addPages(Lang.colori(pages.isEmpty() ? "..." : pages.get(random.nextInt(pages.size()))));
            });
            return book;
        });
        Objectives.current = objectives;
        objectives.loadConfig(section("objectives"));
        listen(objectives);
        // The jukebox listener takes advancements, levels, player states and transitions, so it is
        // registered only after all four exist.
        listen(new Disc11JukeboxListener(advancementManager, levelRegistry, playerStateManager, transitionManager));

        api = new ApiImpl(this);
        // The raid is created and enabled after the API and every other module exist.
        raid = new Raid(this);
        raid.enable();

        Console console = new Console(this);
        listen(console);
        // Pack and console are not kept in fields, so the command receives them directly here.
        getCommand("bckr").setExecutor(new BackroomsCommand(this, console, supplies, pack));

        // Timed modules start only after every module and listener is in place.
        torch.start();
        notices.start();
        stamina.start();
        Gaze.start(this);
        director.start();
        dark.start();
        entitySpawner.start();

        // Every tick the ledger ticks before the transitions; the first run is one tick after
        // enable.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            blockLedger.tick();
            transitionManager.tick();
        }, 1L, 1L);
        // track runs every 20 ticks, once a second, starting one second after enable.
        Bukkit.getScheduler().runTaskTimer(this, this::track, 20L, 20L);
        // Every 1200 ticks, one minute, the ledger is asked to save through saveLater.
        Bukkit.getScheduler().runTaskTimer(this, () -> blockLedger.saveLater(this), 1200L, 1200L);
        getLogger().info("Backrooms " + getDescription().getVersion() + " enabled");
    }

    /** The tracker: once a second, the per-second tick of each module for every player in play in a level. */
    private void track() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            BackroomsLevel level = levelRegistry.getByWorld(player.getWorld());
            // Skips players whose world is not a level's world, who are not in play as
            // LevelRegistry.inGioco judges it, or who are dead.
            if (level == null || !LevelRegistry.inGioco(player) || player.isDead()) {
                continue;
            }
            heat.tick(player, level);
            mind.tick(player, level);
            supplies.tick(player, level);
            objectives.tick(player, level);
            segugio.second(player, level.getId());
            BackroomsPlayerState state = playerStateManager.get(player);
            // Exits are checked only when the stored state names this world's level as the current
            // one; a player with no state, or with a state naming another level, still gets the
            // ticks above but is never moved.
            if (state == null || !level.getId().equals(state.getCurrentLevelId())) {
                continue;
            }
            for (ExitTrigger exit : level.getExitTriggers()) {
                if (exit.check(player, state)) {
                    transitionManager.performTransition(player, state, level, exit);
                    // Only the first exit whose check passes fires, so the order of
                    // getExitTriggers decides which exit wins in a given second.
                    break;
                }
            }
        }
    }

    @Override
    public void onDisable() {
        // Each step checks its field for null, so a disable after an enable that stopped partway
        // does not touch unassigned fields.
        if (raid != null) {
            raid.disable();
        }
        if (loop != null) {
            entitySpawner.stop();
            dark.stop();
            director.stop();
            Gaze.stop();
            loop.stop();
            ombra.stop();
            segugio.stop();
            smiler.stop();
            raidScares.stop();
            objectives.stop();
            supplies.stop();
            torch.stop();
            stamina.stop();
            visor.stop();
            mind.stop();
            notices.stop();
        }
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

    private void listen(Listener listener) {
        getServer().getPluginManager().registerEvents(listener, this);
    }

    /**
     * Bukkit returns null for a missing path, and that null is passed as is to the module's
     * loadConfig.
     */
    private ConfigurationSection section(String path) {
        return getConfig().getConfigurationSection(path);
    }

    private File ledgerFolder() {
        // The same folder is read at enable and written at disable.
        return new File(getDataFolder(), "ledger");
    }
}
