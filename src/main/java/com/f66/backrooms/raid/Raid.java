/*
 * Runs the raid mode. It loads and clamps the raid settings, registers the event listeners and
 * schedules two timers: a per-tick area preparation pass and a once-per-second loop over every
 * active run. A player moves from the lobby to a run through depart and board, and the run ends
 * for them through extract, expire, shutdown or onWorld; close retires the run once nobody is
 * inside. The runs and byPlayer maps are the shared state. The passing set lets the plugin's own
 * teleports through the world guard in onTeleport, and the exiting set blocks damage while an exit
 * teleport is pending. The return location, game mode, run id and entry inventory are also written
 * into each player's persistent data, so they are not held only in memory.
 */
package com.f66.backrooms.raid;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.api.event.BackroomsLevelRegenerateEvent;
import com.f66.backrooms.api.event.BackroomsRaidEnterEvent;
import com.f66.backrooms.api.event.BackroomsRaidLeaveEvent;
import com.f66.backrooms.api.event.BackroomsRaidStartEvent;
import com.f66.backrooms.entity.EntitySpawner;
import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.level.BackroomsLevel;
import com.f66.backrooms.level.LevelRegistry;
import com.f66.backrooms.level.SpawnFinder;
import com.f66.backrooms.world.Timers;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.BundleContents;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public final class Raid implements Listener {

    /**
     * Keys for values kept in a player's persistent data: RUN holds the run id, ENTRY the
     * serialized entry inventory, BACK a location string from loc, MODE a GameMode name and
     * INSURED a byte flag; clearPdc removes these five.
     */
    static final NamespacedKey RUN = NamespacedKey.fromString("backrooms:raid_run");
    static final NamespacedKey ENTRY = NamespacedKey.fromString("backrooms:raid_entry");
    static final NamespacedKey BACK = NamespacedKey.fromString("backrooms:raid_back");
    static final NamespacedKey MODE = NamespacedKey.fromString("backrooms:raid_mode");
    static final NamespacedKey PENDING = NamespacedKey.fromString("backrooms:raid_pending");
    static final NamespacedKey DEAD = NamespacedKey.fromString("backrooms:raid_dead");
    static final NamespacedKey INSURED = NamespacedKey.fromString("backrooms:raid_insured");
    /**
     * Read only by downed(), which tests for a byte under this key; that byte is set outside this
     * class.
     */
    static final NamespacedKey DOWNED = NamespacedKey.fromString("assedio:a-terra");
    /**
     * A byte under this key marks an op who chose to play under raid rules; staffFree reads it,
     * and only the gioca/play subcommand sets or removes it.
     */
    public static final NamespacedKey PLAYS = NamespacedKey.fromString("backrooms:gioca");
    /**
     * First arguments of /bckr that a player under raid rules may still run; onCommand passes this
     * set to RaidRules.bckrAllowed.
     */
    static final Set<String> PLAYER_SUBS = Set.of("pronto", "ready", "pvp", "assicura", "insure", "stato", "status",
            "gioca", "play");
    /**
     * Eight direction glyphs indexed by arrowIndex in 45-degree steps; index 0 is used when the
     * target lies straight ahead of the player's view.
     */
    private static final String[] ARROWS = {"\u2191", "\u2197", "\u2192", "\u2198", "\u2193", "\u2199", "\u2190", "\u2196"};

    private final BackroomsPlugin core;
    private final JavaPlugin plugin;
    private final LevelRegistry levels;
    private final RaidLobby lobby = new RaidLobby(this);
    private final RaidAreas areas;
    private final RaidLoot loot = new RaidLoot();
    private final RaidPortal portal = new RaidPortal(this);
    private final RaidLife life = new RaidLife(this);
    private final RaidWorld world = new RaidWorld(this);
    private final RaidBuild build = new RaidBuild(this, world);
    private final RaidMobs mobs = new RaidMobs(this);
    private final RaidThief thief = new RaidThief(this);
    private final RaidStats stats;
    /**
     * Active runs keyed by run id; close removes the entry, and second iterates over a copy
     * because a run can close while it is being ticked.
     */
    final Map<Integer, RaidRun> runs = new HashMap<>();
    /**
     * Maps a raider's UUID to their run from the moment board registers them until finish, close,
     * expire or onWorld removes them; enterLobby refuses anyone already present here.
     */
    final Map<UUID, RaidRun> byPlayer = new HashMap<>();
    /**
     * Players who asked for insurance in the lobby; board consumes the request whether or not the
     * payment succeeds, and quit drops it on disconnect.
     */
    final Set<UUID> wantsInsurance = new HashSet<>();
    /**
     * Players scheduled to board but not yet handled; the scheduled task removes them in a finally
     * block even if board throws.
     */
    final Set<UUID> boarding = new HashSet<>();
    /**
     * One-shot permits for the plugin's own teleports across the raid/lobby boundary; onTeleport
     * consumes a mark, and every teleport path removes it again when it completes.
     */
    private final Set<UUID> passing = new HashSet<>();
    /**
     * Players whose exit teleport is pending; onExitingHurt cancels their damage in raid worlds
     * until exitTo succeeds, gives up or sees them offline.
     */
    private final Set<UUID> exiting = new HashSet<>();

    /** Chi sta uscendo non prende danni nel mondo del raid finché il teletrasporto non va a segno. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onExitingHurt(EntityDamageEvent event) {
        // The isEmpty check keeps the common case, with no pending exits, to a single test;
        // protection applies only while the player is still in a raid world.
        if (!exiting.isEmpty() && event.getEntity() instanceof Player player
                && exiting.contains(player.getUniqueId()) && isRaidWorld(player.getWorld())) {
            event.setCancelled(true);
        }
    }

    /**
     * Timers started in enable and cancelled in disable.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();
    /**
     * Incremented before each new run, so run ids start at 1 and are not reused while the plugin
     * stays loaded.
     */
    private int runCounter;
    private boolean active;
    /**
     * Set by disable so that shutdown and leaveLobby use synchronous teleports instead of async
     * ones.
     */
    private boolean stopping;
    /**
     * Reason shown by the staff status subcommand when enable left the raid off.
     */
    private String offReason = "";

    // Config
    private boolean enabledCfg = true;
    private List<String> levelList = List.of("raid_0", "raid_1", "raid_2");
    private int openAtOnce = 3;
    private int rotationHours = 0;
    Material frame = Material.SOUL_SOIL;
    int portalMax = 21;
    int countdownSeconds = 60;
    int waitMoreSeconds = 10;
    int maxPlayers = 6;
    int maxRuns = 3;
    /**
     * Material name patterns checked by RaidRules.listed, both on lobby entry and again at
     * boarding.
     */
    Set<String> banned = Set.of("*SHULKER_BOX", "ENDER_CHEST", "*_BED", "TOTEM_OF_UNDYING");
    /**
     * Command names stored in lower case without a slash, which matches how loadConfig normalizes
     * the configured list.
     */
    private Set<String> allowed = Set.of("msg", "tell", "w", "r", "m", "whisper", "reply",
            "aterra", "downed", "roulette", "bckr", "backrooms");
    int runMinutes = 35;
    int hintsAfter = 12;
    int mapRadius = 1050;
    int areaSpacing = 2400;
    int areasPerRow = 20;
    int areasBeforeRegen = 20;
    int spawnRing = 100;
    int prepAtOnce = 4;
    double prepMaxMspt = 35;
    /**
     * A [min, max] pair; range() keeps the two values in order whatever order the config gives.
     */
    int[] doorDistance = {850, 950};
    double doorMinFromSpawn = 750;
    int doorsOpen = 2;
    int doorsTimed = 1;
    int doorsKeyed = 1;
    int timedOpensAt = 20;
    int channelSeconds = 10;
    double channelRadius = 3;
    int alarmRadius = 48;
    double glowDistance = 30;
    int clueSeconds = 90;
    int huntersMax = 1;
    int huntersAfter = 2;
    int huntersMoreAt = 16;
    double wallSignChance = 0.05;
    int lootTorchBelow = 14;
    double lootTorchChance = 0.25;
    int[] lootTorchAmount = {4, 8};
    String priceItem = "sigillo";
    int priceAmount = 1;
    double deductible = 0.25;
    /**
     * Lower and upper fractions of durability lost, kept within 0..1 by loadConfig and shown as
     * percentages by terms.
     */
    double[] durabilityLoss = {0.3, 0.5};
    /**
     * Inventory slot shown to players as safeSlot + 1; loadConfig limits it to -1..8.
     */
    int safeSlot = 8;
    private List<String> rentalKit = List.of("STONE_SWORD", "LEATHER_HELMET", "LEATHER_CHESTPLATE",
            "LEATHER_LEGGINGS", "LEATHER_BOOTS", "BREAD:8", "backrooms:pila");
    /**
     * Milliseconds; loadConfig converts the configured seconds.
     */
    long combatLogMs = 30_000;
    double pierceShare = 0.35;

    // Loot piazzato (RaidAreas)
    double chestChance = 0.03;
    double treasureChance = 0.006;
    int treasureAfter = 300;
    int maxChests = 140;
    /**
     * Ascending thresholds; loadConfig sorts whatever list the config supplies.
     */
    int[] tierBounds = {300, 650};

    /**
     * Builds the collaborators that need the plugin or the level registry; the others are built in
     * field initializers with this Raid. Nothing is registered or scheduled until enable.
     */
    public Raid(BackroomsPlugin core) {
        this.core = core;
        this.plugin = core.getJavaPlugin();
        this.levels = core.getLevelRegistry();
        this.areas = new RaidAreas(plugin, levels, this);
        this.stats = new RaidStats(plugin);
    }

    JavaPlugin plugin() { return plugin; }
    BackroomsPlugin core() { return core; }
    RaidLobby lobby() { return lobby; }
    RaidAreas areas() { return areas; }
    RaidLoot loot() { return loot; }
    RaidStats stats() { return stats; }
    RaidPortal portal() { return portal; }
    Timers timers() { return core.getTimers(); }

    /**
     * Reports whether enable completed, not the raw config flag.
     */
    public boolean enabled() {
        return active;
    }

    public List<String> levelIds() {
        return levelList;
    }

    public void enable() {
        // The config is read first, because every later step uses levelList, the lobby settings
        // and the item lists.
        loadConfig(plugin.getConfig().getConfigurationSection("raid"));
        life.loadLost();
        // Registrato anche a raid spento.
        Bukkit.getPluginManager().registerEvents(life, plugin);

        if (!enabledCfg) {
            offReason = "raid.enabled is false";
            plugin.getLogger().info("backrooms: the raid is off (raid.enabled: false)");
            return;
        }
        // If this companion plugin is installed, its version must pass atLeast against 1.16.0;
        // when it is absent the check is skipped.
        Plugin assedio = Bukkit.getPluginManager().getPlugin("Assedio");
        if (assedio != null && !atLeast(assedio.getPluginMeta().getVersion(), 1, 16, 0)) {
            offReason = "Assedio " + assedio.getPluginMeta().getVersion() + " < 1.16.0";
            plugin.getLogger().warning("backrooms: the raid is off: it needs Assedio 1.16.0 or newer"
                + " (found " + assedio.getPluginMeta().getVersion() + ")");
            return;
        }
        // Configured levels with no level file only produce a warning; canStart still depends on
        // areas.isReady for each of them.
        List<String> missing = new ArrayList<>();
        for (String id : levelList) {
            if (levels.get(id) == null) {
                missing.add(id);
            }
        }
        if (!missing.isEmpty()) {
            plugin.getLogger().warning("backrooms: raid levels without a level file: " + missing);
        }
        // A lobby that fails to load is the only registry problem that keeps the raid off.
        if (!lobby.load()) {
            offReason = "lobby world not created";
            plugin.getLogger().severe("backrooms: the raid lobby could not be created: the raid is off");
            return;
        }
        recipe();
        warm();
        // active is set before the listeners are registered, so any handler that checks it sees
        // the raid as on.
        active = true;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        Bukkit.getPluginManager().registerEvents(portal, plugin);
        Bukkit.getPluginManager().registerEvents(world, plugin);
        Bukkit.getPluginManager().registerEvents(build, plugin);
        Bukkit.getPluginManager().registerEvents(mobs, plugin);
        Bukkit.getPluginManager().registerEvents(thief, plugin);
        // The hunt limit is installed only when that object exists; mayHunt and door() depend on
        // it being non-null.
        if (core.getSegugio() != null) {
            core.getSegugio().setMayHunt(this::mayHunt);
        }
        // Area preparation runs every tick after a 60-tick delay, timed under "raid-prep"; the
        // second() loop starts after 40 ticks and repeats every 20 ticks.
        tasks.add(Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long mark = timers().start();
            areas.tick();
            timers().stop("raid-prep", mark);
        }, 60L, 1L));
        tasks.add(Bukkit.getScheduler().runTaskTimer(plugin, this::second, 40L, 20L));
        plugin.getLogger().info("backrooms: raid on, levels " + levelList + " (open " + openLevels() + ")");
    }

    public void disable() {
        // Timers are cancelled and lost items saved even when the raid never became active,
        // because enable schedules nothing and still loads the lost data in that case.
        for (BukkitTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
        life.saveLost();
        if (!active) {
            return;
        }
        // Setting stopping before the loops makes shutdown and leaveLobby teleport synchronously.
        stopping = true;
        // Iterates a copy because shutdown ends in close, which removes the run from runs.
        for (RaidRun run : new ArrayList<>(runs.values())) {
            shutdown(run);
        }
        List<Player> here = lobby.world() == null ? List.of() : new ArrayList<>(lobby.world().getPlayers());
        for (Player p : here) {
            leaveLobby(p);
        }
        // Saved a second time because the shutdowns above may have recorded new losses.
        life.saveLost();
        stats.flush();
        // Failing to remove the recipe is ignored so that the shutdown still reaches active =
        // false.
        try {
            Bukkit.removeRecipe(new NamespacedKey(plugin, "sigillo"));
        } catch (RuntimeException ignored) {
        }
        active = false;
    }

    /** Chiude un raid come a una fermata del server: chi è dentro e online riavrà la roba dell'ingresso. */
    void shutdown(RaidRun run) {
        for (RaidRun.Raider r : new java.util.ArrayList<>(run.raiders.values())) {
            if (!r.inside()) {
                continue;
            }
            Player k = Bukkit.getPlayer(r.id);
            if (k != null && r.online || !life.restartKicked(r.id)) {
                if (k != null && r.online) {
                    r.outcome = RaidRun.Outcome.SERVER;
                    if (k.isDead()) {
                        life.lost(r.id);
                        continue;
                    }
                    k.closeInventory();
                    if (r.entry != null) {
                        // entryKept compares the entry against what is on hand, so the player
                        // regains only items they still carry, not copies of things already lost.
                        k.getInventory().setContents(entryKept(k, r.entry, r.insured));
                    }
                    k.setItemOnCursor(null);
                    // Synchronous when the plugin is disabling or disable is running; when staff
                    // call spegni while the plugin stays up, the exit is async.
                    finish(k, run, r, !plugin.isEnabled() || stopping);
                    say(k, Lang.c(k, "raid.restored"));
                    stats.line(run, r, null);
                } else {
                    // offline: la roba resta persa
                    r.outcome = RaidRun.Outcome.LOST;
                    life.lost(r.id);
                    stats.line(run, r, null);
                }
            } else {
                // uscito per il kick di riavvio
                r.outcome = RaidRun.Outcome.SERVER;
                stats.line(run, r, null);
            }
        }
        // Closing last ensures every raider above has been settled before close drops the run's
        // byPlayer entries.
        close(run);
    }

    /**
     * A null section keeps every default. Each value is clamped to a floor, and some to a ceiling
     * as well, so a bad entry cannot produce a zero timer or an empty map.
     */
    private void loadConfig(ConfigurationSection s) {
        if (s == null) {
            return;
        }
        enabledCfg = s.getBoolean("enabled", true);
        if (s.isList("levels")) {
            levelList = List.copyOf(s.getStringList("levels"));
        }
        // Capped at the number of lobby corridors, since each open level needs one.
        openAtOnce = Math.max(1, Math.min(RaidLobby.CORRIDORS.length, s.getInt("open_at_once", 3)));
        rotationHours = Math.max(0, s.getInt("rotation_hours", 0));

        Material f = Material.matchMaterial(s.getString("portal.frame", "SOUL_SOIL"));
        // Falls back to SOUL_SOIL unless the name matches a solid block.
        frame = f != null && f.isBlock() && f.isSolid() ? f : Material.SOUL_SOIL;
        portalMax = Math.max(3, Math.min(21, s.getInt("portal.max_size", 21)));

        countdownSeconds = Math.max(5, s.getInt("lobby.countdown_seconds", 60));
        waitMoreSeconds = Math.max(3, s.getInt("lobby.wait_more_seconds", 10));
        maxPlayers = Math.max(1, s.getInt("lobby.max_players", 6));
        maxRuns = Math.max(1, s.getInt("lobby.max_runs", 3));

        if (s.isList("banned_items")) {
            banned = Set.copyOf(s.getStringList("banned_items"));
        }
        if (s.isList("allowed_commands")) {
            Set<String> set = new HashSet<>();
            for (String a : s.getStringList("allowed_commands")) {
                set.add(a.toLowerCase(Locale.ROOT).replace("/", ""));
            }
            allowed = set;
        }

        runMinutes = Math.max(5, s.getInt("run.minutes", 35));
        hintsAfter = Math.max(0, s.getInt("run.hints_after_minutes", 12));
        mapRadius = Math.max(200, s.getInt("run.map_radius", 1050));
        // Keeps adjacent areas at least 200 blocks apart beyond their map squares: with mapRadius
        // 1050 the floor is 2300, so the default 2400 is kept and a configured 2000 becomes 2300.
        areaSpacing = Math.max(mapRadius * 2 + 200, s.getInt("run.area_spacing", 2400));
        areasPerRow = Math.max(1, s.getInt("run.areas_per_row", 20));
        areasBeforeRegen = Math.max(1, s.getInt("run.areas_before_regen", 20));
        spawnRing = Math.max(10, s.getInt("run.spawn_ring", 100));
        prepAtOnce = Math.max(1, s.getInt("run.prep_chunks_at_once", 4));
        prepMaxMspt = s.getDouble("run.prep_max_mspt", 35);

        doorDistance = range(s, "doors.distance", 850, 950);
        doorMinFromSpawn = s.getDouble("doors.min_from_spawn", 750);
        doorsOpen = Math.max(0, s.getInt("doors.open", 2));
        doorsTimed = Math.max(0, s.getInt("doors.timed", 1));
        doorsKeyed = Math.max(0, s.getInt("doors.keyed", 1));
        // If all three door counts are zero, one open door is forced so that a run can always be
        // left through a door.
        if (doorsOpen + doorsTimed + doorsKeyed == 0) {
            doorsOpen = 1;
        }
        timedOpensAt = Math.max(0, s.getInt("doors.timed_opens_at_minutes", 20));
        channelSeconds = Math.max(1, s.getInt("doors.channel_seconds", 10));
        channelRadius = Math.max(1, s.getDouble("doors.channel_radius", 3));
        alarmRadius = Math.max(8, s.getInt("doors.alarm_radius", 48));
        glowDistance = Math.max(0, s.getDouble("doors.glow_distance", 30));

        clueSeconds = Math.max(5, s.getInt("clue.arrow_seconds", 90));
        huntersMax = Math.max(0, s.getInt("hunters.max", 1));
        // huntersAfter is raised to at least huntersMax, so the cap in mayHunt never drops when it
        // switches over.
        huntersAfter = Math.max(huntersMax, s.getInt("hunters.max_after_hints", 2));
        huntersMoreAt = Math.max(0, s.getInt("hunters.more_after_minutes", 16));
        wallSignChance = Math.max(0, Math.min(1, s.getDouble("clue.wall_sign_chance", 0.05)));

        priceItem = s.getString("insurance.price", "sigillo");
        priceAmount = Math.max(0, s.getInt("insurance.price_amount", 1));
        deductible = Math.max(0, Math.min(1, s.getDouble("insurance.deductible", 0.25)));
        List<Double> dur = s.getDoubleList("insurance.durability_loss");
        // Used only when exactly two values are given; they are ordered and clamped, so [0.7,
        // -0.1] becomes [0, 0.7].
        if (dur.size() == 2) {
            durabilityLoss = new double[]{Math.max(0, Math.min(dur.get(0), dur.get(1))),
                Math.min(1, Math.max(dur.get(0), dur.get(1)))};
        }
        safeSlot = Math.max(-1, Math.min(8, s.getInt("safe_slot", 8)));
        if (s.isList("rental_kit")) {
            rentalKit = List.copyOf(s.getStringList("rental_kit"));
        }
        // The seconds are multiplied as a long, so a configured 30 becomes 30000 ms without int
        // overflow.
        combatLogMs = Math.max(0, s.getInt("combat_log_seconds", 30)) * 1000L;
        pierceShare = Math.max(0, Math.min(1, s.getDouble("pierce_share", 0.35)));

        chestChance = Math.max(0, s.getDouble("loot.chest_chance", 0.03));
        lootTorchBelow = Math.max(0, s.getInt("loot.torches.below", 14));
        lootTorchChance = Math.max(0, Math.min(1, s.getDouble("loot.torches.chance", 0.25)));
        lootTorchAmount = range(s, "loot.torches.amount", 4, 8);
        treasureChance = Math.max(0, s.getDouble("loot.treasure_chance", 0.006));
        treasureAfter = Math.max(0, s.getInt("loot.treasure_after", 300));
        maxChests = Math.max(0, s.getInt("loot.max_chests", 140));
        // Any number of bounds is accepted and sorted; an empty or missing list keeps the
        // defaults.
        List<Integer> tb = s.getIntegerList("loot.tier_bounds");
        if (!tb.isEmpty()) {
            tierBounds = tb.stream().mapToInt(Integer::intValue).sorted().toArray();
        }
        loot.load(s.getConfigurationSection("loot"), plugin.getLogger());

        // Each sub-loader gets its own sub-section, except build, which reads the whole raid
        // section.
        world.loadConfig(s.getConfigurationSection("guards"));
        build.loadConfig(s);
        mobs.loadConfig(s.getConfigurationSection("mobs"));
        thief.loadConfig(s.getConfigurationSection("thief"));
        stats.enabled(s.getBoolean("stats", true));
    }

    /**
     * Any list that does not have exactly two entries falls back to the defaults; [950, 850]
     * returns {850, 950}.
     */
    private static int[] range(ConfigurationSection s, String path, int defMin, int defMax) {
        List<Integer> l = s.getIntegerList(path);
        if (l.size() != 2) {
            return new int[]{defMin, defMax};
        }
        return new int[]{Math.min(l.get(0), l.get(1)), Math.max(l.get(0), l.get(1))};
    }

    /**
     * Builds a shapeless recipe for the item made by RaidItems.make("sigillo"). Unknown or
     * non-item ids are skipped, and ingredients stop at nine, the size of the crafting grid. With
     * no valid ingredient, no recipe is added.
     */
    private void recipe() {
        List<String> ids = plugin.getConfig().getStringList("raid.sigillo_recipe");
        if (ids.isEmpty()) {
            ids = List.of("ECHO_SHARD", "DIAMOND", "DIAMOND");
        }
        NamespacedKey key = new NamespacedKey(plugin, "sigillo");
        ShapelessRecipe r = new ShapelessRecipe(key, RaidItems.make("sigillo"));
        int n = 0;
        for (String id : ids) {
            Material m = Material.matchMaterial(id);
            if (m != null && m.isItem() && n < 9) {
                r.addIngredient(m);
                n++;
            }
        }
        if (n == 0) {
            return;
        }
        try {
            // Removing the key first lets a reload replace a recipe that is already registered
            // under the same key.
            Bukkit.removeRecipe(key);
            Bukkit.addRecipe(r);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("backrooms: the Sigillo's recipe was not added: " + e.getMessage());
        }
    }

    /**
     * Scalda classi e serializzazione prima della prima partita. Un errore
     * salta il riscaldamento, non ferma il raid.
     */
    private void warm() {
        long t = System.nanoTime();
        try {
            List<ItemStack> sample = new ArrayList<>();
            for (String id : RaidItems.ALL) {
                sample.add(RaidItems.make(id));
            }
            sample.addAll(rentalKit());
            for (String mob : List.of("segugio", "volto", "tessitore")) {
                ItemStack trophy = world.trophyFor(mob);
                if (trophy != null) {
                    sample.add(trophy);
                }
            }
            // An empty stack is included so that serialization also handles an empty slot.
            sample.add(ItemStack.empty());
            ItemStack.deserializeItemsFromBytes(ItemStack.serializeItemsAsBytes(sample));
            new RaidLife.Pool(sample.toArray(new ItemStack[0])).covers(sample.get(0));

            // Tabelle di loot.
            loot.roll(3, new Random(1));

            // Entità create ma mai aggiunte al mondo.
            if (!Bukkit.getWorlds().isEmpty()) {
                org.bukkit.World w0 = Bukkit.getWorlds().get(0);
                for (Class<? extends Entity> c : List.of(
                        org.bukkit.entity.Skeleton.class, org.bukkit.entity.Spider.class)) {
                    // createEntity builds the entities without spawning them, so nothing appears
                    // in the world.
                    w0.createEntity(new Location(w0, 0, w0.getMinHeight(), 0), c);
                }
            }
            net.kyori.adventure.bossbar.BossBar.bossBar(
                net.kyori.adventure.text.Component.text("raid"), 1.0f,
                net.kyori.adventure.bossbar.BossBar.Color.RED,
                net.kyori.adventure.bossbar.BossBar.Overlay.NOTCHED_10);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().info("backrooms: raid warm-up skipped: " + e);
        }
        plugin.getLogger().info(String.format(Locale.ROOT,
            "backrooms: raid warm-up in %.1f ms", (System.nanoTime() - t) / 1e6));
    }

    /** Le versioni sono "1.16.0" o "1.16.0-beta-1". */
    static boolean atLeast(String version, int... min) {
        if (version == null) {
            return false;
        }
        String[] p = version.split("[^0-9]+");
        for (int i = 0; i < min.length; i++) {
            int v;
            try {
                v = i < p.length && !p[i].isEmpty() ? Integer.parseInt(p[i]) : 0;
            } catch (NumberFormatException e) {
                return false;
            }
            if (v != min[i]) {
                return v > min[i];
            }
        }
        return true;
    }

    // ---- Di chi e' cosa -------------------------------------------------

    public boolean isRaidWorld(World world) {
        if (world == null) {
            return false;
        }
        BackroomsLevel level = levels.getByWorld(world);
        return level != null && LevelRegistry.isRaidLevel(level.getId());
    }

    /**
     * The lobby plus every raid world; these worlds are guarded by onTeleport.
     */
    boolean ours(World world) {
        return world != null && (world == lobby.world() || isRaidWorld(world));
    }

    public boolean inLobby(Player player) {
        return lobby.in(player);
    }

    /** Punto di ritorno del giocatore, o null se manca o il mondo non c'è. */
    public Location backOf(Player player) {
        RaidRun run = byPlayer.get(player.getUniqueId());
        RaidRun.Raider r = run == null ? null : run.raiders.get(player.getUniqueId());
        Location back = r != null && r.back != null
            ? r.back
            : loc(player.getPersistentDataContainer().get(BACK, PersistentDataType.STRING));
        return back != null && back.getWorld() != null ? back.clone() : null;
    }

    /**
     * Requires a raider record that is still inside; players who have left, extracted or died keep
     * no such record here.
     */
    public boolean inRaid(Player player) {
        RaidRun run = byPlayer.get(player.getUniqueId());
        return run != null && run.raiders.get(player.getUniqueId()) != null
            && run.raiders.get(player.getUniqueId()).inside();
    }

    RaidRun runOf(UUID player) {
        return byPlayer.get(player);
    }

    /** Op che non ha attivato /bckr gioca: le regole del raid non lo toccano. */
    public static boolean staffFree(Player player) {
        return player.isOp() && !player.getPersistentDataContainer().has(PLAYS, PersistentDataType.BYTE);
    }

    /** I livelli aperti ora, a rotazione se sono più di openAtOnce. */
    List<String> openLevels() {
        if (levelList.size() > openAtOnce && rotationHours > 0) {
            int start = (int) (System.currentTimeMillis() / (rotationHours * 3_600_000L) % levelList.size());
            List<String> rot = new ArrayList<>();
            for (int i = 0; i < openAtOnce; i++) {
                rot.add(levelList.get((start + i) % levelList.size()));
            }
            return rot;
        }
        return levelList.subList(0, Math.min(openAtOnce, levelList.size()));
    }

    String levelName(String level) {
        BackroomsLevel l = levels.get(level);
        return (l == null ? level : l.getDisplayName()).replace(" - Raid", "");
    }

    /**
     * A level's position in the list, clamped to 0..2: an unlisted level (index -1) gives 0, and
     * the fourth level onwards gives 2.
     */
    int difficulty(String level) {
        return Math.max(0, Math.min(2, levelList.indexOf(level)));
    }

    boolean canStart(String level) {
        return active && runs.size() < maxRuns && areas.isReady(level);
    }

    // ---- Caccia all'uomo ------------------------------------------------

    /** Quanti altri del raid sono già cacciati: oltre il limite, niente nuova caccia. */
    private boolean mayHunt(Player player) {
        RaidRun run = byPlayer.get(player.getUniqueId());
        if (run == null) {
            return true;
        }
        int cap = run.seconds >= huntersMoreAt * 60 ? huntersAfter : huntersMax;
        int hot = 0;
        for (RaidRun.Raider r : run.raiders.values()) {
            Player other = r.inside() ? Bukkit.getPlayer(r.id) : null;
            if (other != null && other != player && core.getSegugio().active(other)) {
                hot++;
            }
        }
        return hot < cap;
    }

    // ---- Ingresso e uscita della lobby ---------------------------------

    void enterLobby(Player player, Location back) {
        if (!active) {
            say(player, Lang.c(player, "raid.off"));
            return;
        }
        // A player who is already in a run cannot re-enter the lobby.
        if (byPlayer.containsKey(player.getUniqueId())) {
            return;
        }
        player.closeInventory();
        List<String> kept = bannedIn(player);
        if (!kept.isEmpty()) {
            say(player, Lang.c(player, "raid.banned", "items", String.join(", ", kept)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, SoundCategory.PLAYERS, 1f, 0.6f);
            return;
        }
        // Listeners can veto entry; their reason is shown if one is given, and the generic refusal
        // text otherwise.
        BackroomsRaidEnterEvent api = new BackroomsRaidEnterEvent(player);
        Bukkit.getPluginManager().callEvent(api);
        if (api.isCancelled()) {
            say(player, api.getReason() != null ? api.getReason() : Lang.c(player, "raid.refused"));
            return;
        }
        // Ritorno e game mode si scrivono prima del teletrasporto.
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        pdc.set(BACK, PersistentDataType.STRING, loc(back));
        pdc.set(MODE, PersistentDataType.STRING, player.getGameMode().name());
        // If the teleport fails, BACK and MODE are removed again, so a refused entry leaves no
        // raid state on the player.
        if (!teleport(player, lobby.spawn())) {
            pdc.remove(BACK);
            pdc.remove(MODE);
            return;
        }
        // Lobby = avventura.
        if (!staffFree(player)) {
            player.setGameMode(GameMode.ADVENTURE);
        }
        // Resends the command tree so the client's suggestions match what onCommand now allows.
        player.updateCommands();
        plugin.getLogger().info("backrooms: " + player.getName() + " enters the raid lobby (back at "
            + back.getWorld().getName() + " " + back.getBlockX() + " " + back.getBlockY() + " " + back.getBlockZ() + ")");
        say(player, Lang.c(player, "raid.lobby.welcome-1"), Lang.c(player, "raid.lobby.welcome-2"),
            Lang.c(player, "raid.lobby.welcome-3", "slot", safeSlot + 1));
    }

    /** Scollegato: il "mi assicuro" vale per la sessione, non per il login dopo. */
    void quit(UUID id) {
        wantsInsurance.remove(id);
        exiting.remove(id);
    }

    /**
     * Without a stored BACK the player is sent to their respawn point. leftLobby runs only after
     * the player has landed, so BACK and MODE stay in place if the teleport fails.
     */
    void leaveLobby(Player player) {
        Location back = loc(player.getPersistentDataContainer().get(BACK, PersistentDataType.STRING));
        if (back == null) {
            back = respawnOf(player);
        }
        lobby.hideBar(player);
        wantsInsurance.remove(player.getUniqueId());
        // Plugin che si ferma: teletrasporto sincrono.
        if (stopping || !plugin.isEnabled()) {
            if (teleport(player, back)) {
                leftLobby(player);
            }
            return;
        }
        UUID id = player.getUniqueId();
        // The passing mark is set before teleportAsync, so onTeleport lets this world change
        // through.
        passing.add(id);
        player.teleportAsync(back).whenComplete((ok, err) -> {
            passing.remove(id);
            if (player.isOnline() && Boolean.TRUE.equals(ok)) {
                leftLobby(player);
            }
        });
    }

    /** Dopo l'atterraggio: riporta come eri, via ciò che era di lobby. */
    private void leftLobby(Player player) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        restoreMode(player, pdc.get(MODE, PersistentDataType.STRING));
        pdc.remove(BACK);
        pdc.remove(MODE);
        player.updateCommands();
        plugin.getLogger().info("backrooms: " + player.getName() + " leaves the raid lobby");
    }

    /**
     * Staff already out of adventure keep their current mode. Otherwise the saved mode is applied,
     * with null or unknown names giving survival, and adventure or spectator are turned into
     * survival so that nobody returns stuck in either.
     */
    private void restoreMode(Player player, String saved) {
        if (staffFree(player) && player.getGameMode() != GameMode.ADVENTURE) {
            return;
        }
        GameMode mode = GameMode.SURVIVAL;
        try {
            if (saved != null) {
                mode = GameMode.valueOf(saved);
            }
        } catch (IllegalArgumentException ignored) {
            // valore salvato non valido: resta sopravvivenza
        }
        // Mai avventura né spettatore al ritorno.
        if (mode == GameMode.ADVENTURE || mode == GameMode.SPECTATOR) {
            mode = GameMode.SURVIVAL;
        }
        player.setGameMode(mode);
    }

    /** Oggetti vietati che il giocatore ha addosso, anche dentro i bundle. */
    List<String> bannedIn(Player player) {
        LinkedHashSet<String> found = new LinkedHashSet<>();
        for (ItemStack stack : player.getInventory().getContents()) {
            banned(stack, found, 0);
        }
        banned(player.getItemOnCursor(), found, 0);
        return new ArrayList<>(found);
    }

    /**
     * Recurses into bundle contents down to depth 8, which covers nine levels of nesting; deeper
     * contents are not inspected.
     */
    private void banned(ItemStack stack, Set<String> found, int depth) {
        if (stack == null || stack.getType().isAir() || depth > 8) {
            return;
        }
        if (RaidRules.listed(stack.getType().name(), banned)) {
            found.add(stack.getType().name().toLowerCase(Locale.ROOT));
        }
        BundleContents bundle = stack.getData(DataComponentTypes.BUNDLE_CONTENTS);
        if (bundle != null) {
            for (ItemStack inside : bundle.contents()) {
                banned(inside, found, depth + 1);
            }
        }
    }

    // ---- Partenza di un'istanza ----------------------------------------

    void depart(String levelId, List<Player> victims, boolean pvp) {
        RaidArea area = areas.take(levelId);
        if (area == null) {
            for (Player v : victims) {
                say(v, Lang.c(v, "raid.lobby.wait"));
            }
            return;
        }
        RaidRun run = new RaidRun(++runCounter, area, pvp);
        area.run = run;
        runs.put(run.id, run);

        // Spot 0 is the shared group spawn. In pvp, players get the other spots in shuffled order,
        // round robin: with spots 0..2 and four players, a shuffle of [2,1] gives 2, 1, 2, 1.
        List<Integer> spots = new ArrayList<>();
        for (int i = 1; i < area.spots.length; i++) {
            spots.add(i);
        }
        Collections.shuffle(spots);

        plugin.getLogger().info("backrooms: raid #" + run.id + " starts in " + levelId + " area #"
            + area.index + " (" + (pvp ? "pvp" : "group") + "): "
            + victims.stream().map(Player::getName).toList());

        int delay = 0;
        int slot = 0;
        for (Player v : victims) {
            int spot = pvp ? spots.get(slot % spots.size()) : 0;
            slot++;
            Location to = area.spots[spot];
            // run.boarding stays above zero until each scheduled board has finished, so runSecond
            // cannot close the run before its players arrive.
            run.boarding++;
            boarding.add(v.getUniqueId());
            // Uno per tick.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    board(v, run, to);
                } finally {
                    run.boarding--;
                    boarding.remove(v.getUniqueId());
                }
            }, delay++);
        }
    }

    /**
     * Everything is checked again at run time because ticks have passed since depart: the run may
     * be closed, or the player may be offline, dead, already in a run or out of the lobby.
     */
    private void board(Player player, RaidRun run, Location to) {
        if (run.closed || !player.isOnline() || player.isDead()
                || byPlayer.containsKey(player.getUniqueId())
                || !lobby.in(player)) {
            return;
        }
        player.closeInventory();
        // Checked again because items can change between entering the lobby and boarding.
        List<String> kept = bannedIn(player);
        if (!kept.isEmpty()) {
            say(player, Lang.c(player, "raid.banned", "items", String.join(", ", kept)));
            return;
        }
        RaidRun.Raider r = new RaidRun.Raider(player.getUniqueId(), player.getName());
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        r.back = loc(pdc.get(BACK, PersistentDataType.STRING));
        if (r.back == null) {
            r.back = respawnOf(player);
        }
        try {
            String m = pdc.get(MODE, PersistentDataType.STRING);
            r.mode = m == null ? GameMode.SURVIVAL : GameMode.valueOf(m);
        } catch (IllegalArgumentException e) {
            r.mode = GameMode.SURVIVAL;
        }
        // Lo stato d'ingresso prima di tutto.
        r.entry = snapshot(player.getInventory());

        // Zaino vuoto = kit in affitto.
        if (empty(player.getInventory())) {
            for (ItemStack kit : rentalKit()) {
                player.getInventory().addItem(kit);
            }
            say(player, Lang.c(player, "raid.kit-rented"));
        }

        // The request is removed whether or not the player can pay; a failed payment only sends a
        // message.
        if (wantsInsurance.remove(player.getUniqueId())) {
            if (pay(player)) {
                r.insured = true;
                pdc.set(INSURED, PersistentDataType.BYTE, (byte) 1);
                say(player, Lang.c(player, "raid.insurance.paid"));
            } else {
                say(player, Lang.c(player, "raid.insurance.missing"));
            }
        }

        pdc.set(RUN, PersistentDataType.INTEGER, run.id);
        // The entry inventory is also written to persistent data as bytes, so it is not held only
        // in memory.
        pdc.set(ENTRY, PersistentDataType.BYTE_ARRAY, ItemStack.serializeItemsAsBytes(r.entry));
        // The player is registered in the run and in byPlayer before teleporting, so runSecond and
        // the listeners see them while the teleport is in flight.
        run.raiders.put(r.id, r);
        byPlayer.put(r.id, run);
        lobby.hideBar(player);

        passing.add(player.getUniqueId());
        player.teleportAsync(to.clone()).whenComplete((ok, err) -> {
            passing.remove(player.getUniqueId());
            if (!player.isOnline()) {
                return;
            }
            if (!Boolean.TRUE.equals(ok)) {
                // Teletrasporto rifiutato: niente partita, torna come eri.
                if (run.raiders.get(r.id) == r) {
                    notStarted(player, run, r);
                }
                say(player, Lang.c(player, "raid.lobby.wait"));
                return;
            }
            // Raid chiuso mentre era in viaggio: di nuovo in lobby.
            if (run.closed || run.raiders.get(r.id) != r) {
                if (run.raiders.get(r.id) == r) {
                    notStarted(player, run, r);
                }
                if (isRaidWorld(player.getWorld())) {
                    teleport(player, lobby.spawn());
                }
                return;
            }
            started(player, run, r);
        });
    }

    /** Niente partita per lui: torna con la roba dell'ingresso. */
    void notStarted(Player player, RaidRun run, RaidRun.Raider r) {
        run.raiders.remove(r.id);
        if (byPlayer.get(r.id) == run) {
            byPlayer.remove(r.id);
        }
        player.closeInventory();
        if (r.entry != null && r.entry.length == player.getInventory().getContents().length) {
            player.getInventory().setContents(entryKept(player, r.entry, r.insured));
        }
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        pdc.remove(RUN);
        pdc.remove(ENTRY);
        pdc.remove(INSURED);
        if (r.insured) {
            wantsInsurance.add(r.id);
        }
        plugin.getLogger().info("backrooms: raid #" + run.id + ": " + player.getName()
            + " did not leave (back in the waiting room as before)");
    }

    /**
     * Runs only after a successful landing: survival mode unless the player is staff, the kit from
     * build, API entry, a per-player border, the boss bar, the title and messages, and the start
     * event last.
     */
    private void started(Player player, RaidRun run, RaidRun.Raider r) {
        if (!staffFree(player)) {
            player.setGameMode(GameMode.SURVIVAL);
        }
        build.kit(player, run);
        core.getApi().enter(player, run.area.level, player.getLocation());
        border(player, run.area);

        r.bar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.RED, BossBar.Overlay.NOTCHED_10);
        player.showBossBar(r.bar);
        bar(player, run, r);

        player.showTitle(Title.title(Lang.c(player, "raid.start.title").color(NamedTextColor.RED),
            Lang.c(player, run.pvp ? "raid.start.subtitle-pvp" : "raid.start.subtitle-group", "minutes", runMinutes),
            Title.Times.times(Duration.ofMillis(500), Duration.ofSeconds(3), Duration.ofSeconds(1))));
        say(player,
            Lang.c(player, run.pvp ? "raid.start.pvp" : "raid.start.group", "minutes", runMinutes),
            Lang.c(player, "raid.start.doors",
                "open", doorsOpen, "timed", doorsTimed, "minute", timedOpensAt, "keyed", doorsKeyed),
            Lang.c(player, "raid.start.hints", "minute", hintsAfter),
            Lang.c(player, "raid.start.safe", "slot", safeSlot + 1));

        Bukkit.getPluginManager().callEvent(new BackroomsRaidStartEvent(player, run.area.level, run.id));
    }

    /**
     * A border only this player sees, centred on the middle of the area's centre block and 2 ×
     * mapRadius wide: 2100 blocks with the default 1050.
     */
    void border(Player player, RaidArea area) {
        WorldBorder b = Bukkit.getServer().createWorldBorder();
        b.setCenter(area.cx + 0.5, area.cz + 0.5);
        b.setSize(mapRadius * 2d);
        b.setWarningDistance(16);
        // Solo per lui.
        player.setWorldBorder(b);
    }

    // ---- Roba -----------------------------------------------------------

    private static boolean empty(PlayerInventory inv) {
        for (ItemStack s : inv.getContents()) {
            if (s != null && !s.getType().isAir()) {
                return false;
            }
        }
        return true;
    }

    /** Il kit in affitto; le voci scritte male si saltano. */
    private List<ItemStack> rentalKit() {
        List<ItemStack> kit = new ArrayList<>();
        for (String id : rentalKit) {
            String spec = id;
            int amount = 1;
            String[] parts = id.split(":");
            if (parts.length >= 2 && parts[parts.length - 1].matches("\\d+")) {
                amount = Integer.parseInt(parts[parts.length - 1]);
                spec = id.substring(0, id.lastIndexOf(':'));
            }
            ItemStack s;
            if (spec.toLowerCase(Locale.ROOT).startsWith("backrooms:")) {
                s = RaidItems.make(spec);
            } else {
                Material m = Material.matchMaterial(spec);
                s = m == null || !m.isItem() ? null : new ItemStack(m);
            }
            if (s == null) {
                continue;
            }
            s.setAmount(Math.max(1, Math.min(s.getMaxStackSize(), amount)));
            kit.add(RaidItems.rent(s));
        }
        return kit;
    }

    /**
     * A priceAmount of zero or less makes insurance free. Otherwise the matching items are counted
     * across every inventory slot.
     */
    private boolean canPay(Player player) {
        if (priceAmount <= 0) {
            return true;
        }
        int have = 0;
        for (ItemStack s : player.getInventory().getContents()) {
            if (price(s)) {
                have += s.getAmount();
            }
        }
        return have >= priceAmount;
    }

    /**
     * Pays nothing unless the full amount is available. It then takes from the lowest slot index
     * upwards, clearing slots that reach zero: for a price of 3 with 2 in slot 2 and 4 in slot 5,
     * slot 2 is cleared and slot 5 keeps 3.
     */
    private boolean pay(Player player) {
        if (priceAmount <= 0) {
            return true;
        }
        PlayerInventory inv = player.getInventory();
        int have = 0;
        for (ItemStack s : inv.getContents()) {
            if (price(s)) {
                have += s.getAmount();
            }
        }
        if (have < priceAmount) {
            return false;
        }
        int left = priceAmount;
        ItemStack[] contents = inv.getContents();
        for (int i = 0; i < contents.length && left > 0; i++) {
            if (price(contents[i])) {
                int take = Math.min(left, contents[i].getAmount());
                contents[i].setAmount(contents[i].getAmount() - take);
                left -= take;
                if (contents[i].getAmount() <= 0) {
                    inv.setItem(i, null);
                }
            }
        }
        return true;
    }

    /**
     * If priceItem names a raid item, with or without the "backrooms:" prefix, it is matched
     * through RaidItems.is. Otherwise it is matched as a material, and a raid item made from that
     * material is not accepted.
     */
    boolean price(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return false;
        }
        if (RaidItems.ALL.contains(priceItem.toLowerCase(Locale.ROOT).replace("backrooms:", ""))) {
            return RaidItems.is(stack, priceItem.toLowerCase(Locale.ROOT).replace("backrooms:", ""));
        }
        Material price = Material.matchMaterial(priceItem);
        return price != null && stack.getType() == price && RaidItems.id(stack) == null;
    }

    /** Copia dell'inventario d'ingresso, senza la roba in affitto. */
    static ItemStack[] snapshot(PlayerInventory inv) {
        ItemStack[] contents = inv.getContents();
        ItemStack[] copy = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            ItemStack s = contents[i];
            copy[i] = s != null && !s.getType().isAir() && !RaidItems.rented(s) ? s.clone() : ItemStack.empty();
        }
        return copy;
    }

    /** La roba dell'ingresso che il giocatore ha ancora addosso (o sul cursore). */
    ItemStack[] entryKept(Player player, ItemStack[] entry, boolean insured) {
        player.closeInventory();
        List<ItemStack> now = new ArrayList<>(Arrays.asList(player.getInventory().getContents()));
        now.add(player.getItemOnCursor());
        RaidLife.Pool pool = new RaidLife.Pool(now.toArray(new ItemStack[0]));
        if (insured) {
            // il prezzo pagato conta come ancora posseduto
            int left = priceAmount;
            for (ItemStack s : entry) {
                if (left > 0 && price(s)) {
                    int take = Math.min(left, s.getAmount());
                    pool.add(s, take);
                    left -= take;
                }
            }
        }
        ItemStack[] kept = new ItemStack[entry.length];
        for (int i = 0; i < entry.length; i++) {
            ItemStack s = RaidLife.keepOf(entry[i], pool);
            kept[i] = s == null ? ItemStack.empty() : s;
        }
        return kept;
    }

    // ---- Ciclo ------------------------------------------------------------

    private void second() {
        long t = timers().start();
        try {
            try {
                lobby.second();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "backrooms: raid lobby second failed", e);
            }
            // Every active run's level is reserved with 60 each second, before any run is ticked.
            for (RaidRun run : runs.values()) {
                levels.reserve(run.area.level, 60);
            }
            // Iterates a copy because runSecond may close the run and remove it from runs.
            for (RaidRun run : new ArrayList<>(runs.values())) {
                try {
                    runSecond(run);
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING, "backrooms: raid #" + run.id + " second failed", e);
                }
            }
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "backrooms: raid second failed", e);
        } finally {
            timers().stop("raid", t);
        }
    }

    /**
     * Advances the run clock by one second. With runMinutes 35 the run expires at 2100 seconds,
     * and with hintsAfter 12 the hint announcement fires once, at 720 seconds.
     */
    private void runSecond(RaidRun run) {
        run.seconds++;
        int limit = runMinutes * 60;

        if (!run.hintsSaid && run.seconds >= hintsAfter * 60) {
            run.hintsSaid = true;
            for (RaidRun.Raider r : run.raiders.values()) {
                Player q = r.inside() ? Bukkit.getPlayer(r.id) : null;
                if (q != null) {
                    say(q, Lang.c(q, "raid.hints-on"));
                }
            }
        }

        // Counted before the per-player loop, so every mob wave this second sees the same number
        // of online raiders inside.
        int inArea = 0;
        for (RaidRun.Raider r : run.raiders.values()) {
            if (r.inside() && r.online) {
                inArea++;
            }
        }

        mobs.orphans(run);
        thief.second(run);
        for (RaidRun.Raider r : run.raiders.values()) {
            if (!r.inside() || !r.online) {
                continue;
            }
            Player player = Bukkit.getPlayer(r.id);
            // A raider who is no longer resolvable is marked offline here, which removes them from
            // inArea counts and per-player work in later seconds.
            if (player == null) {
                r.online = false;
                continue;
            }
            // Dead players and players in another world are skipped without being removed; death
            // handling and onWorld settle those cases.
            if (player.isDead() || player.getWorld() != run.area.world) {
                continue;
            }
            keepInside(player, run.area);
            world.wake(run, player);
            build.dark(player, r, run);
            mobs.second(run, player, r, inArea);
            // channel may extract the player, which ends their run and begins the exit, so the
            // next check skips the bar and glows for them.
            channel(player, run, r);
            // Se è appena uscito, niente bossbar né contorni.
            if (!r.inside() || player.getWorld() != run.area.world) {
                continue;
            }
            glows(player, run);
            bar(player, run, r);
        }

        // Expiry is tried before the close check, so raiders who have been handled by expire no
        // longer count as inside.
        if (run.seconds >= limit) {
            expire(run);
        }
        // The run closes only when nobody is inside and no boarding task is still pending.
        if (!run.anyInside() && run.boarding == 0) {
            close(run);
        }
    }

    /** Chi esce dal quadrato della mappa viene riportato dentro. */
    private void keepInside(Player player, RaidArea area) {
        double r = mapRadius + 4;
        if (Math.abs(player.getX() - area.cx) <= r && Math.abs(player.getZ() - area.cz) <= r) {
            return;
        }
        double x = area.cx + Math.max(-mapRadius + 8, Math.min(mapRadius - 8, player.getX() - area.cx));
        double z = area.cz + Math.max(-mapRadius + 8, Math.min(mapRadius - 8, player.getZ() - area.cz));
        Location to = SpawnFinder.nearestFree(area.world, (int) x, area.spawnY, (int) z, 16);
        if (to != null) {
            player.teleport(to);
        }
        say(player, Lang.c(player, "raid.out-of-map"));
    }

    /**
     * The time left sets both the text and the progress. With 35 minutes the limit is 2100 s; at
     * 700 s, 1400 s are left and progress is about 0.667. The door arrow appears after the hints
     * time or while a clue is active, labelled close under 20 blocks, near under 60 and far
     * beyond.
     */
    private void bar(Player player, RaidRun run, RaidRun.Raider r) {
        if (r.bar == null) {
            return;
        }
        int limit = runMinutes * 60;
        int left = Math.max(0, limit - run.seconds);
        Component name = Lang.c(player, "raid.bar", "time", RaidRules.clock(left));
        if (run.seconds >= hintsAfter * 60 || r.clueUntil > run.seconds) {
            RaidArea.Door door = nearestUsable(player, run);
            if (door != null) {
                Location to = door.front();
                double dx = to.getX() - player.getX();
                double dz = to.getZ() - player.getZ();
                double d = Math.hypot(dx, dz);
                name = name.append(Component.text("  " + ARROWS[arrowIndex(player.getLocation().getYaw(), dx, dz)] + " "))
                    .append(Lang.c(player, d < 20 ? "objective.close" : d < 60 ? "objective.near" : "objective.far"));
            }
        }
        if (r.channel != null) {
            name = name.append(Component.text("  "))
                .append(Lang.c(player, "raid.door.channel", "seconds", r.channelLeft));
        }
        r.bar.name(name);
        r.bar.progress(Math.max(0, Math.min(1, (float) left / limit)));
    }

    /** Indice della freccia (8 direzioni) verso dx/dz rispetto allo sguardo. */
    static int arrowIndex(double yaw, double dx, double dz) {
        double to = Math.toDegrees(Math.atan2(-dx, dz));
        double off = ((to - yaw) % 360 + 540) % 360 - 180;
        return Math.floorMod(Math.round(off / 45), 8);
    }

    /**
     * Picks the nearest door by squared distance among the doors usable right now; the key check
     * runs once, not once per door.
     */
    RaidArea.Door nearestUsable(Player player, RaidRun run) {
        RaidArea.Door best = null;
        double bestD = Double.MAX_VALUE;
        boolean hasKey = hasKey(player);
        for (RaidArea.Door door : run.area.doors) {
            if (!usable(door, run, hasKey)) {
                continue;
            }
            double d = door.at.distanceSquared(player.getLocation());
            if (d < bestD) {
                bestD = d;
                best = door;
            }
        }
        return best;
    }

    /**
     * Open doors are always usable, timed doors from timedOpensAt minutes into the run, and key
     * doors only while the player carries the item checked by hasKey.
     */
    boolean usable(RaidArea.Door door, RaidRun run, boolean hasKey) {
        return switch (door.kind) {
            case OPEN -> true;
            case TIMED -> run.seconds >= timedOpensAt * 60;
            case KEY -> hasKey;
        };
    }

    static boolean hasKey(Player player) {
        for (ItemStack s : player.getInventory().getContents()) {
            if (RaidItems.is(s, "chiave")) {
                return true;
            }
        }
        return false;
    }

    /** Contorno rosso delle porte, visibile solo a chi è vicino. */
    private void glows(Player player, RaidRun run) {
        if (glowDistance <= 0) {
            return;
        }
        for (RaidArea.Door door : run.area.doors) {
            boolean near = door.at.distanceSquared(player.getLocation()) <= glowDistance * glowDistance;
            if (near && (door.glow == null || !door.glow.isValid()) && door.at.isChunkLoaded()) {
                door.glow = glow(door);
            }
            if (door.glow == null || !door.glow.isValid()) {
                continue;
            }
            if (near) {
                player.showEntity(plugin, door.glow);
            } else {
                player.hideEntity(plugin, door.glow);
            }
        }
    }

    /** Appena più grande della porta, così il contorno si vede. */
    private BlockDisplay glow(RaidArea.Door door) {
        Transformation tr = new Transformation(new Vector3f(-0.01f, -0.01f, -0.01f), new AxisAngle4f(),
            new Vector3f(1.02f, 2.02f, 1.02f), new AxisAngle4f());
        BlockDisplay display = door.at.getWorld().spawn(door.at.getBlock().getLocation(),
            BlockDisplay.class, e -> {
                e.setBlock(Material.RED_STAINED_GLASS.createBlockData());
                e.setTransformation(tr);
                e.setGlowing(true);
                e.setGlowColorOverride(Color.fromRGB(255, 40, 40));
                e.setVisibleByDefault(false);
                e.setPersistent(false);
            });
        EntitySpawner.tagEntity(display, "raid-door");
        return display;
    }

    // ---- Porte ------------------------------------------------------------

    void door(Player player, RaidArea.Door door) {
        RaidRun run = byPlayer.get(player.getUniqueId());
        RaidRun.Raider r = run == null ? null : run.raiders.get(player.getUniqueId());
        if (r == null || !r.inside() || run.area.doors.indexOf(door) < 0) {
            return;
        }
        // Stessa porta: il canale non riparte.
        if (r.channel == door) {
            return;
        }
        if (downed(player)) {
            say(player, Lang.c(player, "raid.door.downed"));
            return;
        }
        if (door.kind == RaidArea.Kind.TIMED && run.seconds < timedOpensAt * 60) {
            // Minutes left are rounded up: with timedOpensAt 20 and the run at 1150 s, (1200 −
            // 1150 + 59) / 60 gives 1.
            say(player, Lang.c(player, "raid.door.timed",
                "minute", timedOpensAt, "left", (timedOpensAt * 60 - run.seconds + 59) / 60));
            return;
        }
        if (door.kind == RaidArea.Kind.KEY && !hasKey(player)) {
            say(player, Lang.c(player, "raid.door.key"));
            return;
        }
        r.channel = door;
        r.channelLeft = channelSeconds;
        say(player, Lang.c(player, "raid.door.start", "seconds", channelSeconds));
        // Allarme ai raider vicini alla porta.
        for (RaidRun.Raider other : run.raiders.values()) {
            Player p = other.inside() ? Bukkit.getPlayer(other.id) : null;
            if (p != null && p.getWorld() == door.at.getWorld()
                    && p.getLocation().distanceSquared(door.at) <= (double) alarmRadius * alarmRadius
                    && core.getSegugio() != null) {
                core.getSegugio().alert(p, door.at);
            }
        }
    }

    static boolean downed(Player player) {
        return player.getPersistentDataContainer().has(DOWNED, PersistentDataType.BYTE);
    }

    /**
     * Takes one key from the first slot that holds one, clearing the slot if that empties it.
     */
    private static boolean takeKey(Player player) {
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (RaidItems.is(contents[i], "chiave")) {
                contents[i].setAmount(contents[i].getAmount() - 1);
                if (contents[i].getAmount() <= 0) {
                    player.getInventory().setItem(i, null);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Called once per second. Moving farther than channelRadius from the door front, or being
     * downed, cancels the countdown. Each second lowers channelLeft and rings a bell at volume
     * alarmRadius / 16 (3 for 48, which widens the range at which it is heard). With 10 seconds,
     * extraction happens on the tenth tick of this method.
     */
    private void channel(Player player, RaidRun run, RaidRun.Raider r) {
        RaidArea.Door door = r.channel;
        if (door == null) {
            return;
        }
        if (downed(player) || player.getLocation().distanceSquared(door.front()) > channelRadius * channelRadius) {
            r.channel = null;
            say(player, Lang.c(player, "raid.door.cancel"));
            return;
        }
        r.channelLeft--;
        door.at.getWorld().playSound(door.at, Sound.BLOCK_BELL_USE, SoundCategory.HOSTILE, alarmRadius / 16f, 0.6f);
        player.sendActionBar(Lang.c(player, "raid.door.channel", "seconds", Math.max(0, r.channelLeft)));
        if (r.channelLeft > 0) {
            return;
        }
        // The key is taken only at the end, so if it was lost during the countdown the extraction
        // is cancelled instead.
        if (door.kind == RaidArea.Kind.KEY) {
            if (!takeKey(player)) {
                r.channel = null;
                say(player, Lang.c(player, "raid.door.key"));
                return;
            }
            say(player, Lang.c(player, "raid.door.key-used"));
        }
        extract(player, run, r);
    }

    /**
     * Items that count only inside the raid are stripped before the stats line is written, so the
     * record shows what the player leaves with; the exit then runs through the async path of
     * finish.
     */
    void extract(Player player, RaidRun run, RaidRun.Raider r) {
        r.outcome = RaidRun.Outcome.EXTRACTED;
        r.channel = null;
        stripInside(player);
        stats.line(run, r, player.getInventory().getContents());
        finish(player, run, r, false);

        player.showTitle(Title.title(Lang.c(player, "raid.extracted.title").color(NamedTextColor.GREEN),
            Lang.c(player, "raid.extracted.subtitle"),
            Title.Times.times(Duration.ofMillis(300), Duration.ofSeconds(3), Duration.ofSeconds(1))));
        player.playSound(player.getLocation(), Sound.BLOCK_END_PORTAL_FRAME_FILL, SoundCategory.PLAYERS, 1f, 0.8f);
        plugin.getLogger().info("backrooms: raid #" + run.id + ": " + player.getName() + " extracted at "
            + RaidRules.clock(run.seconds));
    }

    /** Toglie gli oggetti che valgono solo dentro al raid, anche dai contenitori. */
    private static void stripInside(Player player) {
        player.closeInventory();
        PlayerInventory inv = player.getInventory();
        ItemStack[] cont = inv.getContents();
        for (int i = 0; i < cont.length; i++) {
            if (cont[i] == null || cont[i].getType().isAir()) {
                continue;
            }
            if (RaidItems.insideOnly(cont[i])) {
                inv.setItem(i, null);
            } else if (RaidItems.strip(cont[i], RaidItems::insideOnly)) {
                inv.setItem(i, cont[i]);
            }
        }
    }

    /** Un portale del raid vicino al punto di ritorno. */
    private boolean portalNear(Location to) {
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                for (int dy = -1; dy <= 3; dy++) {
                    Location l = to.clone().add(dx, dy, dz);
                    if (!l.isChunkLoaded()) {
                        continue;
                    }
                    if (l.getBlock().getType() == Material.NETHER_PORTAL && portal.ours(l)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Falls back to the first world's spawn when the player has no usable respawn location.
     */
    static Location respawnOf(Player player) {
        Location l = player.getPotentialRespawnLocation();
        return l != null ? l : Bukkit.getWorlds().get(0).getSpawnLocation();
    }

    /**
     * Clears the bar, channel, border, API level, byPlayer entry and persistent data, and fires
     * the leave event before moving the player. The stored return point is used only if a raid
     * portal is next to it; otherwise the player goes to their respawn.
     */
    void finish(Player player, RaidRun run, RaidRun.Raider r, boolean sync) {
        if (r.bar != null) {
            player.hideBossBar(r.bar);
        }
        r.bar = null;
        r.channel = null;
        player.setWorldBorder(null);
        if (isRaidWorld(player.getWorld())) {
            core.getApi().leave(player);
        }
        // Removing the player from byPlayer before the teleport makes onWorld ignore the world
        // change that follows.
        byPlayer.remove(player.getUniqueId());
        clearPdc(player);
        Bukkit.getPluginManager().callEvent(new BackroomsRaidLeaveEvent(player, run.area.level, run.id,
            r.outcome.name().toLowerCase(Locale.ROOT)));
        GameMode mode = r.mode;
        Location back = r.back;

        if (sync) {
            // Plugin che si ferma: teletrasporto sincrono.
            if (teleport(player, back != null && back.getWorld() != null && portalNear(back) ? back : respawnOf(player))) {
                restoreMode(player, mode == null ? null : mode.name());
            }
            return;
        }
        // Uscita normale: asincrona, col chunk del ritorno caricato prima.
        exiting.add(player.getUniqueId());
        if (back != null && back.getWorld() != null) {
            back.getWorld().getChunkAtAsync(back)
                .whenComplete((c, e) -> exitTo(player, portalNear(back) ? back : respawnOf(player), mode, 0));
            return;
        }
        exitTo(player, respawnOf(player), mode, 0);
    }

    /**
     * Riprova il teletrasporto d'uscita ogni secondo; dal decimo tentativo
     * punta al respawn, dopo il trentesimo si arrende.
     */
    private void exitTo(Player player, Location to, GameMode mode, int attempt) {
        UUID id = player.getUniqueId();
        if (!player.isOnline()) {
            exiting.remove(id);
            return;
        }
        passing.add(id);
        player.teleportAsync(to).whenComplete((ok, err) -> {
            passing.remove(id);
            if (!player.isOnline() || Boolean.TRUE.equals(ok) || attempt >= 30) {
                exiting.remove(id);
            }
            if (!player.isOnline()) {
                return;
            }
            if (Boolean.TRUE.equals(ok)) {
                restoreMode(player, mode == null ? null : mode.name());
                player.updateCommands();
                return;
            }
            if (attempt >= 30) {
                plugin.getLogger().warning("backrooms: " + player.getName()
                    + " could not be taken out of the raid (teleport refused 30 times)");
                return;
            }
            Bukkit.getScheduler().runTaskLater(plugin,
                () -> exitTo(player, attempt >= 10 ? respawnOf(player) : to, mode, attempt + 1), 20L);
        });
    }

    /**
     * PLAYS is not in this list, so an op's choice to play survives every exit.
     */
    static void clearPdc(Player player) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        // PLAYS resta: si toglie solo con /bckr gioca.
        for (NamespacedKey key : List.of(RUN, ENTRY, BACK, MODE, INSURED)) {
            pdc.remove(key);
        }
    }

    /**
     * Raiders offline at expiry lose their items and leave byPlayer here. Dead raiders are left to
     * the death handling already under way. Everyone else is marked EXPIRED and killed through
     * life.kill.
     */
    private void expire(RaidRun run) {
        for (RaidRun.Raider r : new ArrayList<>(run.raiders.values())) {
            if (!r.inside()) {
                continue;
            }
            Player player = Bukkit.getPlayer(r.id);
            if (player == null || !r.online) {
                // offline allo scadere: la roba è persa
                r.outcome = RaidRun.Outcome.LOST;
                life.lost(r.id);
                byPlayer.remove(r.id);
                stats.line(run, r, null);
                continue;
            }
            if (player.isDead()) {
                continue;
            }
            r.outcome = RaidRun.Outcome.EXPIRED;
            player.showTitle(Title.title(Lang.c(player, "raid.expired.title").color(NamedTextColor.DARK_RED),
                Lang.c(player, "raid.expired.subtitle")));
            life.kill(player, r);
        }
    }

    /**
     * The closed flag makes a second call do nothing and lets pending board tasks see the close.
     * byPlayer entries are removed only when they still point to this run.
     */
    void close(RaidRun run) {
        if (run.closed) {
            return;
        }
        run.closed = true;
        for (Entity e : run.guards) {
            if (e.isValid()) {
                e.remove();
            }
        }
        run.guards.clear();
        mobs.close(run);
        thief.close(run);
        for (RaidArea.Door door : run.area.doors) {
            if (door.glow != null && door.glow.isValid()) {
                door.glow.remove();
            }
        }
        for (RaidRun.Raider r : run.raiders.values()) {
            if (byPlayer.get(r.id) == run) {
                byPlayer.remove(r.id);
            }
        }
        areas.forget(run.area);
        runs.remove(run.id);
        plugin.getLogger().info("backrooms: raid #" + run.id + " closed after " + RaidRules.clock(run.seconds));
    }

    // ---- Comandi e vita del player ----------------------------------------

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!byPlayer.containsKey(player.getUniqueId()) && !lobby.in(player)) {
            return;
        }
        if (!staffFree(player)
                && (!RaidRules.allowed(event.getMessage(), allowed) || !RaidRules.bckrAllowed(event.getMessage(), PLAYER_SUBS))) {
            event.setCancelled(true);
            player.sendMessage(Lang.c(player, "raid.command-blocked"));
        }
    }

    // ---- Teletrasporti ------------------------------------------------------

    /** Fra un mondo del raid (o la lobby) e il resto passano solo i teletrasporti del plugin. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (event.getTo() == null || event.getTo().getWorld() == null) {
            return;
        }
        World from = event.getFrom().getWorld();
        World to = event.getTo().getWorld();
        // Niente chorus né simili dentro.
        if (ours(from) && event.getCause() == PlayerTeleportEvent.TeleportCause.CONSUMABLE_EFFECT) {
            event.setCancelled(true);
            return;
        }
        // Moves within one world, or between two unguarded worlds, are not affected.
        if (from == to || (!ours(from) && !ours(to))) {
            return;
        }
        Player player = event.getPlayer();
        // Removing the mark means it allows a single crossing.
        if (passing.remove(player.getUniqueId())) {
            return;
        }
        if (staffFree(player)) {
            return;
        }
        event.setCancelled(true);
        player.sendMessage(Lang.c(player, "raid.teleport-blocked"));
    }

    /**
     * Returns the teleport's result; the passing mark is set only for the duration of the call.
     */
    boolean teleport(Player player, Location to) {
        return pass(player, () -> player.teleport(to));
    }

    /** Teletrasporto del plugin: onTeleport lo lascia passare. */
    public boolean pass(Player player, BooleanSupplier jump) {
        passing.add(player.getUniqueId());
        try {
            return jump.getAsBoolean();
        } finally {
            passing.remove(player.getUniqueId());
        }
    }

    /** Uscito dal mondo del raid per altre vie: il suo giro finisce qui. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorld(PlayerChangedWorldEvent event) {
        if (byPlayer.isEmpty()) {
            return;
        }
        Player player = event.getPlayer();
        RaidRun run = byPlayer.get(player.getUniqueId());
        RaidRun.Raider r = run == null ? null : run.raiders.get(player.getUniqueId());
        if (r == null || !r.inside() || event.getFrom() != run.area.world) {
            return;
        }
        r.outcome = RaidRun.Outcome.LEFT;
        if (r.bar != null) {
            player.hideBossBar(r.bar);
        }
        r.bar = null;
        r.channel = null;
        player.setWorldBorder(null);
        byPlayer.remove(player.getUniqueId());
        clearPdc(player);
        restoreMode(player, r.mode == null ? null : r.mode.name());
        if (!staffFree(player)) {
            stripInside(player);
        }
        stats.line(run, r, player.getInventory().getContents());
        Bukkit.getPluginManager().callEvent(new BackroomsRaidLeaveEvent(player, run.area.level, run.id, "left"));
        plugin.getLogger().info("backrooms: raid #" + run.id + ": " + player.getName()
            + " left the raid's world another way (" + event.getPlayer().getWorld().getName() + ")");
    }

    /**
     * When a raid level regenerates, its prepared areas are dropped through areas.levelGone.
     */
    @EventHandler
    public void onRegenerate(BackroomsLevelRegenerateEvent event) {
        if (LevelRegistry.isRaidLevel(event.getLevel())) {
            areas.levelGone(event.getLevel());
        }
    }

    /**
     * Returns true for the subcommands it handles fully. The status branch sends its lines yet
     * returns false, gioca/play returns false for non-ops, and the raid branch returns false for
     * senders without op or backrooms.admin.
     */
    public boolean command(CommandSender sender, String[] args) {
        if (args.length == 0) {
            return false;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "stato":
            case "status":
                if (sender instanceof Player player && args.length == 1) {
                    for (Component line : status(player)) {
                        player.sendMessage(line);
                    }
                }
                return false;
            case "pronto":
            case "ready":
                if (sender instanceof Player player && !lobby.toggleReady(player)) {
                    player.sendMessage(Lang.c(player, "raid.lobby.not-queued"));
                }
                return true;
            case "pvp":
                if (sender instanceof Player player && !lobby.toggleVote(player)) {
                    player.sendMessage(Lang.c(player, "raid.lobby.not-queued"));
                }
                return true;
            case "assicura":
            case "insure":
                if (sender instanceof Player player) {
                    if (!lobby.in(player)) {
                        player.sendMessage(Lang.c(player, "raid.insurance.only-lobby"));
                        return true;
                    }
                    // "si" or "yes" only checks affordability now; the price is taken at boarding,
                    // and quit drops the request on disconnect. Any other argument shows the
                    // terms.
                    if (args.length > 1 && (args[1].equalsIgnoreCase("si") || args[1].equalsIgnoreCase("yes"))) {
                        if (!canPay(player)) {
                            say(player, Lang.c(player, "raid.insurance.need",
                                "price", priceAmount + " " + priceName(player)));
                            return true;
                        }
                        wantsInsurance.add(player.getUniqueId());
                        say(player, Lang.c(player, "raid.insurance.accepted"));
                    } else {
                        terms(player);
                    }
                }
                return true;
            case "gioca":
            case "play":
                if (sender instanceof Player player && player.isOp()) {
                    PersistentDataContainer pdc = player.getPersistentDataContainer();
                    boolean on = !pdc.has(PLAYS, PersistentDataType.BYTE);
                    if (on) {
                        pdc.set(PLAYS, PersistentDataType.BYTE, (byte) 1);
                    } else {
                        pdc.remove(PLAYS);
                    }
                    player.sendMessage(Lang.c(player, on ? "raid.staff.plays-on" : "raid.staff.plays-off"));
                    return true;
                }
                return false;
            case "raid":
                if (!sender.isOp() && !sender.hasPermission("backrooms.admin")) {
                    return false;
                }
                staff(sender, args);
                return true;
            default:
                return false;
        }
    }

    /**
     * Shows the price, the deductible and the durability range as rounded percentages (0.25 → 25,
     * 0.3–0.5 → 30–50), plus a button that runs the "yes" form of the command.
     */
    void terms(Player player) {
        Component button = Lang.c(player, "raid.insurance.button").color(NamedTextColor.GREEN)
            .decorate(TextDecoration.BOLD).clickEvent(ClickEvent.runCommand("/bckr assicura si"));
        say(player, Lang.c(player, "raid.insurance.terms-1", "price", priceAmount + " " + priceName(player)),
            Lang.c(player, "raid.insurance.terms-2", "deductible", Math.round(deductible * 100.0),
                "min", Math.round(durabilityLoss[0] * 100.0), "max", Math.round(durabilityLoss[1] * 100.0)),
            Lang.c(player, "raid.insurance.terms-3"),
            Component.text(" ").append(button));
    }

    /**
     * Uses a translated name for raid items, with separate keys for two of them, and the
     * lower-cased configured id for anything else.
     */
    private String priceName(Player player) {
        String id = priceItem.toLowerCase(Locale.ROOT).replace("backrooms:", "");
        if ("pila".equals(id)) {
            return Lang.t(player, "item.pila.name");
        }
        if ("torcia".equals(id)) {
            return Lang.t(player, "item.torch.name");
        }
        if (RaidItems.ALL.contains(id)) {
            return Lang.t(player, "raid.item." + id + ".name");
        }
        return priceItem.toLowerCase(Locale.ROOT);
    }

    private void staff(CommandSender sender, String[] args) {
        // With no second argument the status subcommand is run.
        switch (args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "stato") {
            case "stato":
            case "status": {
                sender.sendMessage(Component.text("raid " + (active ? "on" : "off (" + offReason + ")") + ", open "
                    + openLevels(), NamedTextColor.GOLD));
                sender.sendMessage(Component.text("areas: " + areas.describe(), NamedTextColor.GRAY));
                sender.sendMessage(Component.text("lobby: " + lobby.describe(), NamedTextColor.GRAY));
                for (RaidRun run : runs.values()) {
                    StringBuilder line = new StringBuilder("#" + run.id + " " + run.area.level + " "
                        + (run.pvp ? "pvp" : "group") + " " + RaidRules.clock(run.seconds) + ":");
                    for (RaidRun.Raider r : run.raiders.values()) {
                        line.append(' ').append(r.name).append('=')
                            .append(r.outcome.name().toLowerCase(Locale.ROOT))
                            .append(r.online ? "" : "(off)").append(r.insured ? "(ins)" : "");
                    }
                    sender.sendMessage(Component.text(line.toString(), NamedTextColor.GRAY));
                }
                return;
            }
            case "avvia":
            case "start": {
                if (args.length < 3) {
                    sender.sendMessage(Component.text("/bckr raid avvia <" + String.join("|", openLevels()) + ">"));
                    return;
                }
                sender.sendMessage(Component.text(lobby.hurry(args[2]) ? "ok" : "nobody in that queue",
                    NamedTextColor.GRAY));
                return;
            }
            case "tempo":
            case "time": {
                // Needs a target in a run and a minute value; fractions are allowed, so 12.5 sets
                // 750 s. Moving the clock back before the hints time allows the announcement to
                // fire again.
                Player target = args.length > 3 ? Bukkit.getPlayerExact(args[2]) : null;
                RaidRun run = target == null ? null : byPlayer.get(target.getUniqueId());
                if (run == null) {
                    sender.sendMessage(Component.text("/bckr raid tempo <player in a raid> <minutes>"));
                    return;
                }
                try {
                    run.seconds = Math.max(0, (int) Math.round(Double.parseDouble(args[3]) * 60.0));
                    if (run.seconds < hintsAfter * 60) {
                        run.hintsSaid = false;
                    }
                    sender.sendMessage(Component.text("raid #" + run.id + " at " + RaidRules.clock(run.seconds),
                        NamedTextColor.GRAY));
                } catch (NumberFormatException e) {
                    sender.sendMessage(Component.text("minutes?"));
                }
                return;
            }
            case "porta":
            case "door": {
                // Uses the run's first door by default. With a kind given it picks the last door
                // of that kind, or, with n, the n-th of that kind counting from 0; seen advances
                // only on doors of the matching kind. An n out of range leaves the first door. The
                // target then faces the door's block centre.
                Player target = args.length > 2 ? Bukkit.getPlayerExact(args[2]) : null;
                RaidRun run = target == null ? null : byPlayer.get(target.getUniqueId());
                if (run == null || run.area.doors.isEmpty()) {
                    sender.sendMessage(Component.text("/bckr raid porta <player in a raid> [open|timed|key] [n]"));
                    return;
                }
                RaidArea.Door door = run.area.doors.get(0);
                int wanted = args.length > 4 && args[4].matches("\\d+") ? Integer.parseInt(args[4]) : -1;
                int seen = 0;
                if (args.length > 3) {
                    for (RaidArea.Door d : run.area.doors) {
                        if (d.kind.name().equalsIgnoreCase(args[3]) && (wanted < 0 || seen++ == wanted)) {
                            door = d;
                        }
                    }
                }
                Location to = door.front();
                to.setDirection(door.at.clone().add(0.5, 0.0, 0.5).toVector().subtract(to.toVector()));
                target.teleport(to);
                sender.sendMessage(Component.text("at the " + door.kind.name().toLowerCase(Locale.ROOT)
                    + " door " + door.at.getBlockX() + " " + door.at.getBlockY() + " " + door.at.getBlockZ(),
                    NamedTextColor.GRAY));
                return;
            }
            case "dai":
            case "give": {
                // A "trofeo" or "trophy" argument takes the trophy type after a colon, defaulting
                // to "segugio". The amount is at least 1 and capped at the stack's max size.
                Player target = args.length > 3 ? Bukkit.getPlayerExact(args[2]) : null;
                ItemStack stack;
                if (target == null) {
                    stack = null;
                } else if (args[3].startsWith("trofeo") || args[3].startsWith("trophy")) {
                    stack = world.trophyFor(args[3].contains(":") ? args[3].substring(args[3].indexOf(':') + 1) : "segugio");
                } else if (args[3].equalsIgnoreCase("ametista")) {
                    stack = new ItemStack(Material.BUDDING_AMETHYST);
                } else {
                    stack = RaidItems.make(args[3]);
                }
                if (stack == null) {
                    sender.sendMessage(Component.text("/bckr raid dai <player> <sigillo|chiave|mappa|acqua|pila|torcia|ametista|trofeo[:type]> [n]"));
                    return;
                }
                int amount = 1;
                try {
                    if (args.length > 4) {
                        amount = Math.max(1, Integer.parseInt(args[4]));
                    }
                } catch (NumberFormatException ignored) {
                }
                stack.setAmount(Math.min(amount, stack.getMaxStackSize()));
                target.getInventory().addItem(stack);
                sender.sendMessage(Component.text("given", NamedTextColor.GRAY));
                return;
            }
            case "uccidi":
            case "kill": {
                Player target = args.length > 2 ? Bukkit.getPlayerExact(args[2]) : null;
                // Works only on players still inside a run; setting health to zero sends them
                // through the normal death handling.
                if (target != null && inRaid(target)) {
                    target.setHealth(0.0);
                    return;
                }
                sender.sendMessage(Component.text("/bckr raid uccidi <player in a raid>"));
                return;
            }
            case "mob":
            case "mobs": {
                Player target = args.length > 2 ? Bukkit.getPlayerExact(args[2]) : null;
                RaidRun run = target == null ? null : byPlayer.get(target.getUniqueId());
                RaidRun.Raider r = run == null ? null : run.raiders.get(target.getUniqueId());
                if (r == null || !r.inside()) {
                    sender.sendMessage(Component.text("/bckr raid mob <player in a raid>"));
                    return;
                }
                // Counts the online raiders inside the same way runSecond does before asking for a
                // wave.
                int inArea = 0;
                for (RaidRun.Raider other : run.raiders.values()) {
                    if (other.inside() && other.online) {
                        inArea++;
                    }
                }
                sender.sendMessage(Component.text(mobs.wave(run, target, r, inArea) + " mob(s) for "
                    + target.getName(), NamedTextColor.GRAY));
                return;
            }
            case "ladro":
            case "thief": {
                Player target = args.length > 2 ? Bukkit.getPlayerExact(args[2]) : null;
                RaidRun run = target == null ? null : byPlayer.get(target.getUniqueId());
                if (run == null) {
                    sender.sendMessage(Component.text("/bckr raid ladro <player in a raid>"));
                    return;
                }
                sender.sendMessage(Component.text(thief.now(run) ? "thief coming"
                    : "no thief (one already, or no torches down)", NamedTextColor.GRAY));
                return;
            }
            case "guardiani":
            case "guards": {
                Player target = args.length > 2 ? Bukkit.getPlayerExact(args[2]) : null;
                RaidRun run = target == null ? null : byPlayer.get(target.getUniqueId());
                if (run == null) {
                    sender.sendMessage(Component.text("/bckr raid guardiani <player in a raid>"));
                    return;
                }
                // Adds a room 4 blocks toward +x from the target and wakes the run's guards, then
                // reports the run's total guard count.
                RaidArea.Room room = new RaidArea.Room(target.getLocation().getBlockX() + 4,
                    target.getLocation().getBlockY(), target.getLocation().getBlockZ());
                run.area.rooms.add(room);
                world.wake(run, target);
                sender.sendMessage(Component.text(run.guards.size() + " guard(s) in raid #" + run.id,
                    NamedTextColor.GRAY));
                return;
            }
            case "cassa":
            case "chest": {
                Player target = args.length > 2 ? Bukkit.getPlayerExact(args[2]) : null;
                if (target == null || !isRaidWorld(target.getWorld())) {
                    sender.sendMessage(Component.text("/bckr raid cassa <player in a raid> [0-3|key]"));
                    return;
                }
                // Places the chest in the block the player faces, turned back toward the player;
                // the tier defaults to "2".
                BlockFace facing = target.getFacing();
                Location at = target.getLocation().getBlock().getRelative(facing).getLocation();
                at.setDirection(new Vector(-facing.getModX(), 0, -facing.getModZ()));
                RaidAreas.placeChest(at, args.length > 3 ? args[3] : "2");
                sender.sendMessage(Component.text("chest at " + at.getBlockX() + " "
                    + at.getBlockY() + " " + at.getBlockZ(), NamedTextColor.GRAY));
                return;
            }
            case "fine":
            case "free": {
                // Inside the run's world, the player regains what they still hold of their entry
                // inventory and leaves through finish. A raider who is registered but not yet in
                // the run's world is reverted with notStarted. A lobby player is sent out of the
                // lobby. Anyone else goes to life.rescue.
                Player target = args.length > 2 ? Bukkit.getPlayerExact(args[2]) : null;
                if (target == null) {
                    sender.sendMessage(Component.text("/bckr raid fine <player>"));
                    return;
                }
                RaidRun run = byPlayer.get(target.getUniqueId());
                RaidRun.Raider r = run == null ? null : run.raiders.get(target.getUniqueId());
                if (r != null && r.inside() && target.getWorld() == run.area.world) {
                    r.outcome = RaidRun.Outcome.SERVER;
                    target.closeInventory();
                    if (r.entry != null) {
                        target.getInventory().setContents(entryKept(target, r.entry, r.insured));
                    }
                    target.setItemOnCursor(null);
                    stats.line(run, r, null);
                    finish(target, run, r, false);
                    say(target, Lang.c(target, "raid.restored"));
                } else if (r != null && r.inside()) {
                    notStarted(target, run, r);
                } else if (lobby.in(target)) {
                    leaveLobby(target);
                } else {
                    life.rescue(target);
                }
                sender.sendMessage(Component.text(target.getName() + " freed", NamedTextColor.GRAY));
                return;
            }
            case "spegni":
            case "shutdown": {
                // Each run is closed as at a server stop, but while the plugin stays enabled the
                // exits use the async path.
                int size = runs.size();
                for (RaidRun run : new ArrayList<>(runs.values())) {
                    shutdown(run);
                }
                sender.sendMessage(Component.text(size + " raid(s) closed as at a server stop", NamedTextColor.GRAY));
                return;
            }
            default:
                sender.sendMessage(Component.text("/bckr raid stato|avvia <level>|tempo <player> <min>|porta <player> [type]|dai <player> <item> [n]|fine <player>|uccidi <player>|guardiani <player>|cassa <player> [tier]|spegni"));
        }
    }

    /**
     * Returns an empty list for players outside a run, so the status subcommand then sends
     * nothing.
     */
    public List<Component> status(Player player) {
        List<Component> lines = new ArrayList<>();
        RaidRun run = byPlayer.get(player.getUniqueId());
        RaidRun.Raider r = run == null ? null : run.raiders.get(player.getUniqueId());
        if (r == null) {
            return lines;
        }
        lines.add(Lang.c(player, "raid.status", "level", levelName(run.area.level), "mode",
            Lang.t(player, run.pvp ? "raid.mode.pvp" : "raid.mode.group"), "time",
            RaidRules.clock(Math.max(0, runMinutes * 60 - run.seconds)), "insured",
            Lang.t(player, r.insured ? "raid.yes" : "raid.no")));
        return lines;
    }

    /**
     * Two blank lines first set the message apart in chat.
     */
    static void say(Player player, Component... lines) {
        player.sendMessage(Component.empty());
        player.sendMessage(Component.empty());
        for (Component line : lines) {
            player.sendMessage(line);
        }
    }

    /** "mondo;x;y;z;yaw;pitch", o null. */
    static String loc(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }
        return location.getWorld().getName() + ";" + location.getX() + ";" + location.getY() + ";" + location.getZ()
            + ";" + location.getYaw() + ";" + location.getPitch();
    }

    /**
     * Accepts exactly six fields naming a loaded world; any other count, an unknown world or a
     * number that does not parse gives null.
     */
    static Location loc(String text) {
        if (text == null) {
            return null;
        }
        String[] p = text.split(";");
        if (p.length != 6) {
            return null;
        }
        World w = Bukkit.getWorld(p[0]);
        if (w == null) {
            return null;
        }
        try {
            return new Location(w, Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]),
                Float.parseFloat(p[4]), Float.parseFloat(p[5]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    RaidLife life() {
        return life;
    }

    RaidWorld world() {
        return world;
    }
}
