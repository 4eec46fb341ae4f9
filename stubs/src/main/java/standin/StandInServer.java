// Stand-in for the Paper server API: the server: worlds, players, plugins from plugin.yml, commands, the tick.
// Tests step it by hand with tick(); the console (ServerConsole) runs it at 20 ticks a second.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.destroystokyo.paper.entity.ai.MobGoals;
import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class StandInServer implements Server {

    private final File runDir;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("");
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final ConsoleSender console = new ConsoleSender(this);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, CraftPlayer> players = new LinkedHashMap<>();
    private final Map<UUID, StandInDataContainer> playerData = new HashMap<>();
    /** Who quit, as they were: a rejoin comes back there with the same inventory and game mode. */
    private final Map<UUID, CraftPlayer> left = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissions = new HashMap<>();
    private final Map<Plugin, PluginLoading> loadings = new HashMap<>();
    private final Map<NamespacedKey, StandInAdvancement> advancements = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final Thread primaryThread = Thread.currentThread();
    private int currentTick;
    private double averageTickMs;

    private StandInServer(File runDir, PrintStream out) {
        this.runDir = runDir;
        this.out = out;
    }

    /** Starts a server whose worlds and plugin data live under {@code runDir}. */
    public static StandInServer start(File runDir, PrintStream out) {
        StandInServer server = new StandInServer(runDir, out);
        Bukkit.setServer(server);
        for (Handler h : server.logger.getHandlers()) {
            server.logger.removeHandler(h);
        }
        server.logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String name = record.getLoggerName();
                String prefix = name == null || name.isEmpty() ? "" : "[" + name + "] ";
                server.print("[" + record.getLevel() + "] " + prefix + getFormatter().formatMessage(record)
                        + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        server.logger.getHandlers()[0].setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return formatMessage(record);
            }
        });
        runDir.mkdirs();
        // Only the main world is created here, while a real server with default settings also
        // creates its nether and end worlds.
        server.createWorld(new WorldCreator("world"));
        return server;
    }

    /** Loads, then enables, every plugin whose plugin.yml is on the classpath. */
    public void loadPlugins() {
        List<Plugin> loaded = new ArrayList<>();
        try {
            // Plugins are found as every plugin.yml resource on the classpath, in the order the
            // class loader lists them, and depend, softdepend and loadbefore are never read. Paper
            // loads jars from the plugins folder and orders them by those keys.
            for (URL url : java.util.Collections.list(getClass().getClassLoader().getResources("plugin.yml"))) {
                byte[] text;
                try (InputStream in = url.openStream()) {
                    text = in.readAllBytes();
                }
                PluginDescriptionFile description = new PluginDescriptionFile(new java.io.ByteArrayInputStream(text));
                PluginLoading loading = new PluginLoading(description, new File(new File(runDir, "plugins"), description.getName()));
                PluginLoading.begin(loading);
                Plugin plugin;
                try {
                    plugin = (Plugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
                } finally {
                    PluginLoading.end();
                }
                loadings.put(plugin, loading);
                pluginManager.add(plugin);
                description.getCommands().forEach((name, entry) -> {
                    Object aliases = entry.get("aliases");
                    List<String> list = aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                            : aliases == null ? List.of() : List.of(String.valueOf(aliases));
                    PluginCommand command = new PluginCommand(name, plugin);
                    commands.put(name.toLowerCase(Locale.ROOT), command);
                    list.forEach(a -> commands.putIfAbsent(a.toLowerCase(Locale.ROOT), command));
                });
                Map<String, Object> yml = new Yaml(new SafeConstructor(new LoaderOptions()))
                        .load(new String(text, StandardCharsets.UTF_8));
                if (yml.get("permissions") instanceof Map<?, ?> perms) {
                    perms.forEach((k, v) -> permissions.put(String.valueOf(k),
                            v instanceof Map<?, ?> m && m.get("default") != null ? String.valueOf(m.get("default")) : "op"));
                }
                logger.info("Loading " + description.getName() + " v" + description.getVersion());
                plugin.onLoad();
                loaded.add(plugin);
            }
        } catch (Exception e) {
            // A plugin that fails to construct or fails in onLoad aborts the whole load with this
            // exception, where Paper logs the error and goes on with the other plugins.
            throw new IllegalStateException("could not load the plugins", e);
        }
        for (Plugin plugin : loaded) {
            logger.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                loadings.get(plugin).setEnabled(true);
            } catch (RuntimeException | LinkageError e) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
                pluginManager.disablePlugin(plugin);
            }
        }
    }

    PluginLoading loadingOf(Plugin plugin) {
        return loadings.get(plugin);
    }

    /** One server tick: chunks around the players loaded, scheduled tasks, the entities, far chunks unloaded once a second. */
    public void tick() {
        long start = System.nanoTime();
        currentTick++;
        for (World w : getWorlds()) {
            ((StandInWorld) w).loadAround();
        }
        scheduler.tick(currentTick);
        Entities.tick();
        if (currentTick % 20 == 0) {
            for (World w : getWorlds()) {
                ((StandInWorld) w).unloadFar();
            }
        }
        double ms = (System.nanoTime() - start) / 1e6;
        // The tick time is kept as an exponential average in which each tick weighs 5%: from 10
        // ms, a 30 ms tick gives 10*0.95+30*0.05 = 11 ms. Paper averages the last 100 ticks
        // instead.
        averageTickMs = averageTickMs * 0.95 + ms * 0.05;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** Disables the plugins, last loaded first, and waits for their async work. */
    public void stop() {
        Plugin[] all = pluginManager.getPlugins();
        for (int i = all.length - 1; i >= 0; i--) {
            logger.info("Disabling " + all[i].getName());
            pluginManager.disablePlugin(all[i]);
        }
        scheduler.drainAsync();
        for (CraftPlayer p : new ArrayList<>(players.values())) {
            p.quit();
        }
        players.clear();
    }

    /** A player connects: spawns in the main world, or where they were when they quit. */
    public CraftPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        CraftPlayer before = left.remove(id);
        boolean back = before != null && worlds.get(before.getWorld().getName()) == before.getWorld();
        // Of the earlier session, only the location and the fields copied below carry over, and
        // only while this server object lives. A real server reads the player's saved data from
        // disk.
        CraftPlayer player = new CraftPlayer(this, name, id,
                back ? before.getLocation() : getWorlds().get(0).getSpawnLocation(),
                playerData.computeIfAbsent(id, k -> new StandInDataContainer()));
        if (back) {
            player.getInventory().setContents(before.getInventory().getContents());
            player.setGameMode(before.getGameMode());
            // died on leaving: back dead, and respawns the next tick
            player.dead = before.isDead();
            player.health = before.getHealth();
        }
        players.put(name, player);
        logger.info(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        CraftPlayer player = players.get(name);
        if (player != null) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            players.remove(name);
            player.quit();
            left.put(player.getUniqueId(), player);
            logger.info(name + " left the game");
        }
    }

    public CraftPlayer player(String name) {
        return players.get(name);
    }

    /**
     * A command the player types in the chat, as the client sends it: PlayerCommandPreprocessEvent first (with the
     * leading slash), then, unless a listener cancelled it, the command is dispatched.
     */
    public boolean playerCommand(Player player, String commandLine) {
        String line = commandLine.trim();
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line.startsWith("/") ? line : "/" + line);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        return dispatchCommand(player, event.getMessage().substring(1));
    }

    /** The recipes added so far, in the order they were added. */
    public List<Recipe> recipes() {
        synchronized (recipes) {
            return new ArrayList<>(recipes.values());
        }
    }

    /** Prints a line on the server's output. */
    public void print(String line) {
        if (out != null) {
            synchronized (out) {
                out.println(line);
            }
        }
    }

    /** Text without its § colour codes. */
    public static String plain(String text) {
        return text.replaceAll("§.", "");
    }

    public boolean permissionDefault(String permission, boolean op) {
        // Default values are matched as written after lower-casing, so forms such as notop or
        // not_op fall to the op branch here, as do unknown values. Bukkit reads notop and not_op
        // as the inverse of op.
        return switch (permissions.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    public AdvancementProgress progress(CraftPlayer player, Advancement advancement) {
        return new StandInAdvancement.Progress(player, (StandInAdvancement) advancement);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public World getWorld(UUID uid) {
        for (World w : worlds.values()) {
            if (w.getUID().equals(uid)) {
                return w;
            }
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public World createWorld(WorldCreator creator) {
        World existing = worlds.get(creator.name());
        if (existing != null) {
            return existing;
        }
        World world = new StandInWorld(this, creator.name(), creator.generator(), creator.environment(),
                new File(runDir, creator.name()));
        worlds.put(creator.name(), world);
        logger.info("Preparing level \"" + creator.name() + "\"");
        return world;
    }

    @Override
    public boolean unloadWorld(World world, boolean save) {
        // The save flag is not used and nothing of the world is written to its folder, whereas a
        // real server saves the world's chunks when asked.
        if (world == getWorlds().get(0) || !world.getPlayers().isEmpty() || worlds.get(world.getName()) != world) {
            return false;
        }
        worlds.remove(world.getName());
        for (Entity e : Entities.in(world)) {
            Entities.remove(e);
        }
        return true;
    }

    @Override
    public WorldBorder createWorldBorder() {
        return new StandInWorldBorder();
    }

    @Override
    public Player getPlayer(UUID id) {
        for (CraftPlayer p : players.values()) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (CraftPlayer p : players.values()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Entity getEntity(UUID uuid) {
        return Entities.byId(uuid);
    }

    @Override
    public MobGoals getMobGoals() {
        return Entities.mobGoals();
    }

    @Override
    public PlayerProfile createProfile(UUID uuid) {
        return new StandInPlayerProfile(uuid, null);
    }

    @Override
    public PlayerProfile createProfile(String name) {
        return new StandInPlayerProfile(null, name);
    }

    /** A chest-like inventory of {@code size} slots (a multiple of 9, up to 54). */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got "
                    + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed keyed)) {
            return false;
        }
        synchronized (recipes) {
            if (recipes.containsKey(keyed.getKey())) {
                throw new IllegalStateException("Duplicate recipe ignored with ID " + keyed.getKey());
            }
            recipes.put(keyed.getKey(), recipe);
        }
        return true;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        synchronized (recipes) {
            return recipes.remove(key) != null;
        }
    }

    @Override
    public BlockData createBlockData(Material material) {
        return StandInBlockData.of(material);
    }

    @Override
    public BlockData createBlockData(String data) {
        return StandInBlockData.parse(data);
    }

    @Override
    public double getAverageTickTime() {
        return averageTickMs;
    }

    @Override
    public int getCurrentTick() {
        return currentTick;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        String label = parts[0].startsWith("/") ? parts[0].substring(1) : parts[0];
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        boolean done = command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        if (!done) {
            sender.sendMessage("/" + command.getName());
        }
        return true;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Advancement getAdvancement(NamespacedKey key) {
        return advancements.get(key);
    }

    @Override
    public UnsafeValues getUnsafe() {
        return (key, json) -> {
            if (advancements.containsKey(key)) {
                throw new IllegalArgumentException("Advancement " + key + " already exists");
            }
            StandInAdvancement advancement = new StandInAdvancement(key, json);
            advancements.put(key, advancement);
            return advancement;
        };
    }
}
