package com.f66.backrooms.exit;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.api.BackroomsApi;
import com.f66.backrooms.api.event.BackroomsLevelRegenerateEvent;
import com.f66.backrooms.level.BackroomsLevel;
import com.f66.backrooms.level.LevelRegistry;
import com.f66.backrooms.player.BackroomsPlayerState;
import com.f66.backrooms.world.Sectors;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * 关卡之间的移动：noclip 进入后室、远处出生点（Sectors 的扇区）以及每次到达的记录。
 */
public class TransitionManager implements Listener {

    private final BackroomsPlugin core;
    private final Sectors sectors;
    private final File sectorsFile;

    public TransitionManager(BackroomsPlugin core) {
        this.core = core;
        this.sectors = new Sectors(core);
        this.sectorsFile = new File(core.getDataFolder(), "sectors.yml");
        sectors.configure(core.getConfig().getConfigurationSection("sectors"));
        sectors.worlds(this::levelWorlds);
        sectors.load(sectorsFile);
    }

    /** 可预生成扇区的关卡世界（正在重建的除外）。 */
    private Map<String, World> levelWorlds() {
        LevelRegistry levels = core.getLevelRegistry();
        Map<String, World> out = new LinkedHashMap<>();
        for (BackroomsLevel level : levels.getAll()) {
            World world = levels.getWorld(level.getId());
            if (world != null && !levels.isRegenerating(level.getId())) {
                out.put(level.getId(), world);
            }
        }
        return out;
    }

    /** 每 tick：扇区预生成。 */
    public void tick() {
        sectors.tick();
    }

    public void save() {
        sectors.save(sectorsFile);
    }

    /** 关卡地面高度即世界出生点的高度。 */
    public Location farSpawn(String levelId, UUID groupId) {
        World world = core.getLevelRegistry().getWorld(levelId);
        return world == null ? null : sectors.farSpawn(levelId, groupId, world, world.getSpawnLocation().getBlockY());
    }

    public BackroomsApi.FarSpawn farSpawnPrepared(String levelId, UUID groupId) {
        World world = core.getLevelRegistry().getWorld(levelId);
        return world == null ? null
                : sectors.farSpawnPrepared(levelId, groupId, world, world.getSpawnLocation().getBlockY());
    }

    /** 把玩家传送到关卡的远处出生点；关卡不存在或正在重建时返回 false。 */
    public boolean moveTo(Player player, String levelId) {
        LevelRegistry levels = core.getLevelRegistry();
        BackroomsLevel level = levels.get(levelId);
        if (level == null || levels.isRegenerating(levelId)) {
            return false;
        }
        Location to = farSpawn(levelId, player.getUniqueId());
        if (to == null) {
            return false;
        }
        BackroomsPlayerState state = core.getPlayerStateManager().get(player);
        BackroomsLevel from = state == null || state.getCurrentLevelId() == null ? null : levels.get(state.getCurrentLevelId());
        if (from != null) {
            from.onPlayerLeave(player, state);
        }
        if (!player.teleport(to)) {
            return false;
        }
        arrive(player, level);
        return true;
    }

    /** 从后室之外 noclip 进入 level_0。 */
    public boolean noclip(Player player) {
        return !core.getLevelRegistry().isBackroomsWorld(player.getWorld()) && moveTo(player, "level_0");
    }

    /** 到达记录：清空自定义数据、进入时间、当前关卡、占用，然后下一 tick 授予关卡进度。 */
    private void arrive(Player player, BackroomsLevel level) {
        BackroomsPlayerState state = core.getPlayerStateManager().getOrCreate(player);
        state.clearCustomData();
        state.setEntryTimestamp(System.currentTimeMillis());
        state.setCurrentLevelId(level.getId());
        core.getLevelRegistry().markOccupied(level.getId());
        level.onPlayerEnter(player, state);
        Bukkit.getScheduler().runTaskLater(core.getJavaPlugin(), () -> {
            if (player.isOnline()) {
                core.getAdvancementManager().grantLevelDiscovery(player, level.getId());
            }
        }, 1L);
    }

    @EventHandler
    public void onRegenerate(BackroomsLevelRegenerateEvent event) {
        sectors.forgetLevel(event.getLevel());
    }
}
