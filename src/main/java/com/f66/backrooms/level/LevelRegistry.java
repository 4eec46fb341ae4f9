/*
 * Keeps the levels read from level files and the world each one runs in. load wraps every .yml
 * under levels in a ConfigDrivenLevel, maps its world name back to the id, and creates or rebuilds
 * the world. It then starts check once a second. Other code marks levels occupied, reserves them,
 * or queues them with regenerateWhenEmpty. check drops occupied levels whose world has no players,
 * and rebuilds a queued level only once it is empty and unreserved: it unloads the world, deletes
 * its folder and creates it again.
 */
package com.f66.backrooms.level;

import com.f66.backrooms.api.event.BackroomsLevelRegenerateEvent;
import com.f66.backrooms.entity.EntityTypeRegistry;
import com.f66.backrooms.exit.ExitTriggerRegistry;
import com.f66.backrooms.generator.Level0ChunkGenerator;
import com.f66.backrooms.world.BlockLedger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 关卡注册表：读取数据文件夹的 levels/<id>.yml，为每个关卡创建自己的世界
 * （level_<n> 在 bkrms_<n>，raid_<n> 在 bkrms_raid_<n>），并在关卡空了之后重建世界。
 */
public class LevelRegistry {

    /** JAR 附带的关卡文件，缺少时复制到数据文件夹。 */
    private static final List<String> SHIPPED = List.of("level_0", "level_1", "level_2", "level_3", "level_4", "level_5",
            "raid_0", "raid_1", "raid_2");

    private final JavaPlugin plugin;
    private final ExitTriggerRegistry exitTypes;
    private final EntityTypeRegistry entityTypes;
    /**
     * Level id to level, in insertion order; load fills it in sorted file order, so getAll
     * iterates by file name.
     */
    private final Map<String, BackroomsLevel> levels = new LinkedHashMap<>();
    private final Map<String, String> byWorld = new HashMap<>();
    private final Set<String> occupied = new LinkedHashSet<>();
    /**
     * Epoch milliseconds until which a level must not be rebuilt; check treats a missing entry as
     * 0, meaning no reservation.
     */
    private final Map<String, Long> reservedUntil = new HashMap<>();
    /**
     * Levels queued for a rebuild; an id stays here until regenerate returns true, so a refused
     * unload is tried again on the next check.
     */
    private final Set<String> pending = new LinkedHashSet<>();
    /**
     * Levels inside regenerate right now; the finally block clears the id even on an early return
     * or an exception.
     */
    private final Set<String> running = new HashSet<>();

    public LevelRegistry(JavaPlugin plugin, ExitTriggerRegistry exitTypes, EntityTypeRegistry entityTypes) {
        this.plugin = plugin;
        this.exitTypes = exitTypes;
        this.entityTypes = entityTypes;
    }

    /** 正在游戏：生存或冒险模式（旁观和创造的工作人员不算）。 */
    public static boolean inGioco(Player player) {
        GameMode mode = player.getGameMode();
        return mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE;
    }

    public static boolean isRaidLevel(String levelId) {
        return levelId != null && levelId.startsWith("raid_");
    }

    /** 关卡的世界名。 */
    private static String worldName(String levelId) {
        // Only the level_ prefix is dropped: level_3 becomes bkrms_3, while raid_1 keeps its
        // prefix and becomes bkrms_raid_1.
        return "bkrms_" + (levelId.startsWith("level_") ? levelId.substring("level_".length()) : levelId);
    }

    /** 把 JAR 的关卡文件复制到数据文件夹，已有的文件不动。 */
    public void saveDefaults() {
        for (String id : SHIPPED) {
            if (!new File(plugin.getDataFolder(), "levels/" + id + ".yml").isFile()) {
                plugin.saveResource("levels/" + id + ".yml", false);
            }
        }
    }

    /** 读取关卡文件并创建世界；fresh 为 true 时世界重新生成。 */
    public void load(boolean fresh) {
        // listFiles gives null when the levels folder is missing or unreadable; nothing is loaded
        // then, and the check timer is not started.
        File[] files = new File(plugin.getDataFolder(), "levels").listFiles((d, n) -> n.endsWith(".yml"));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            String id = f.getName().substring(0, f.getName().length() - 4);
            levels.put(id, new ConfigDrivenLevel(id, read(id), exitTypes, entityTypes));
            byWorld.put(worldName(id), id);
            // With fresh the world is rebuilt from scratch; otherwise createWorld loads the saved
            // world or generates it when there is none.
            if (fresh) {
                regenerate(id);
            } else {
                create(id);
            }
        }
        plugin.getLogger().info("backrooms: " + levels.size() + " levels " + levels.keySet());
        // Runs check every 20 ticks, about once a second, starting 20 ticks from now.
        Bukkit.getScheduler().runTaskTimer(plugin, this::check, 20L, 20L);
    }

    /** 关卡文件；language: it 时优先 levels/it/<id>.yml。 */
    private YamlConfiguration read(String id) {
        File it = new File(plugin.getDataFolder(), "levels/it/" + id + ".yml");
        // The Italian file is used only when language is it and that file exists; otherwise the
        // file under levels is read.
        boolean italian = "it".equals(plugin.getConfig().getString("language", "en")) && it.isFile();
        return YamlConfiguration.loadConfiguration(italian ? it : new File(plugin.getDataFolder(), "levels/" + id + ".yml"));
    }

    private World create(String id) {
        return new WorldCreator(worldName(id))
                .generator(new Level0ChunkGenerator(read(id).getConfigurationSection("generator")))
                .createWorld();
    }

    public BackroomsLevel get(String id) {
        return levels.get(id);
    }

    public Collection<BackroomsLevel> getAll() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public BackroomsLevel getByWorld(World world) {
        String id = world == null ? null : byWorld.get(world.getName());
        return id == null ? null : levels.get(id);
    }

    public World getWorld(String levelId) {
        // Null for an unknown id, and also for a known level whose world is not loaded, as inside
        // regenerate between unload and create.
        return levels.containsKey(levelId) ? Bukkit.getWorld(worldName(levelId)) : null;
    }

    /** 关卡世界（包括 raid 关卡；raid 大厅不是关卡）。 */
    public boolean isBackroomsWorld(World world) {
        return world != null && byWorld.containsKey(world.getName());
    }

    public void markOccupied(String levelId) {
        occupied.add(levelId);
    }

    /** 有玩家的关卡。 */
    public Iterable<String> occupied() {
        return List.copyOf(occupied);
    }

    /** 接下来 seconds 秒内关卡算作占用，不会被重建。 */
    public void reserve(String levelId, int seconds) {
        long until = System.currentTimeMillis() + seconds * 1000L;
        // Taking the max means a later, shorter reservation never cuts an earlier one: reserving
        // 60 and then 10 seconds keeps the 60-second end.
        reservedUntil.merge(levelId, until, Math::max);
    }

    /** 等待重建或正在重建。 */
    public boolean isRegenerating(String levelId) {
        return pending.contains(levelId) || running.contains(levelId);
    }

    /** 世界此刻正在卸载或重新创建。 */
    public boolean isRegeneratingNow(String levelId) {
        return running.contains(levelId);
    }

    /** 关卡没有玩家、也没有预留时重建它的世界。 */
    public void regenerateWhenEmpty(String levelId) {
        if (levels.containsKey(levelId)) {
            pending.add(levelId);
        }
    }

    /** 每秒：空了的关卡不再算占用；等待中的重建在关卡空了后进行。 */
    private void check() {
        long now = System.currentTimeMillis();
        occupied.removeIf(id -> empty(id));
        for (String id : List.copyOf(pending)) {
            // regenerate is evaluated last, so it is attempted only for an empty, unreserved
            // level; a false result leaves the level queued for the next second.
            if (empty(id) && reservedUntil.getOrDefault(id, 0L) <= now && regenerate(id)) {
                pending.remove(id);
            }
        }
    }

    private boolean empty(String id) {
        World world = getWorld(id);
        return world == null || world.getPlayers().isEmpty();
    }

    /** 卸载、删除并重新创建世界，然后发出 BackroomsLevelRegenerateEvent。 */
    private boolean regenerate(String id) {
        running.add(id);
        try {
            World old = Bukkit.getWorld(worldName(id));
            if (old != null) {
                if (BlockLedger.current != null) {
                    BlockLedger.current.revertAll(old);
                }
                // If the server refuses to unload, the folder is left alone, and the false result
                // keeps the level pending.
                if (!Bukkit.unloadWorld(old, false)) {
                    return false;
                }
                delete(old.getWorldFolder().toPath());
            }
            create(id);
        } finally {
            running.remove(id);
        }
        plugin.getLogger().info("backrooms: " + id + " regenerated");
        // The log line and the event come only after a rebuild; the early false return skips both.
        Bukkit.getPluginManager().callEvent(new BackroomsLevelRegenerateEvent(id));
        return true;
    }

    private void delete(Path folder) {
        if (!Files.exists(folder)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(folder)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        } catch (IOException e) {
            // The first path that cannot be deleted stops the loop, and the error is only logged.
            plugin.getLogger().warning("backrooms: " + folder + " not deleted: " + e.getMessage());
        }
    }
}
