/*
 * Moves players between levels and out of the Backrooms. move resolves a destination, either the
 * world spawn for walk goals or a far spawn from Sectors. It then leaves the old level, teleports,
 * and records the arrival through arrive: state reset, kit, objective and a delayed advancement.
 * performTransition guards each player with the moving set, fires a cancellable event, plays the
 * exit's sequence, and completes the move only if the player is still alive, online and in the
 * same level. Sector data is loaded from sectors.yml at construction and written back by save.
 */
package com.f66.backrooms.exit;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.api.BackroomsApi;
import com.f66.backrooms.api.event.BackroomsExitFoundEvent;
import com.f66.backrooms.api.event.BackroomsLevelRegenerateEvent;
import com.f66.backrooms.level.BackroomsLevel;
import com.f66.backrooms.level.ConfigDrivenLevel;
import com.f66.backrooms.level.LevelRegistry;
import com.f66.backrooms.listener.ProgressListener;
import com.f66.backrooms.objective.Objectives;
import com.f66.backrooms.player.BackroomsPlayerState;
import com.f66.backrooms.world.Sectors;

import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

/**
 * 关卡之间的移动：noclip 进入后室、远处出生点（Sectors 的扇区）、出口的过场和每次到达的记录
 * （起始包、Director、关卡目标）。
 */
public class TransitionManager implements Listener {

    private final BackroomsPlugin core;
    private final Sectors sectors;
    private final File sectorsFile;
    /** 正在过场中的玩家：同一时间每人只有一次转移。 */
    private final Set<UUID> moving = new HashSet<>();

    public TransitionManager(BackroomsPlugin core) {
        this.core = core;
        this.sectors = new Sectors(core);
        this.sectorsFile = new File(core.getDataFolder(), "sectors.yml");
        sectors.configure(core.getConfig().getConfigurationSection("sectors"));
        sectors.worlds(this::levelWorlds);
        // Sector state is read once here; save writes it back to the same file.
        sectors.load(sectorsFile);
    }

    /** 可预生成扇区的关卡世界（正在重建的除外）。 */
    private Map<String, World> levelWorlds() {
        // Passed to Sectors as a supplier, so each call reflects which levels currently have a
        // world and are not regenerating.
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
        // The world spawn's block Y is used as the level's ground height for the far-spawn search.
        return world == null ? null : sectors.farSpawn(levelId, groupId, world, world.getSpawnLocation().getBlockY());
    }

    public BackroomsApi.FarSpawn farSpawnPrepared(String levelId, UUID groupId) {
        World world = core.getLevelRegistry().getWorld(levelId);
        return world == null ? null
                : sectors.farSpawnPrepared(levelId, groupId, world, world.getSpawnLocation().getBlockY());
    }

    /** 把玩家传送到关卡的远处出生点；关卡不存在或正在重建时返回 false。 */
    public boolean moveTo(Player player, String levelId) {
        BackroomsPlayerState state = core.getPlayerStateManager().get(player);
        // from is null when the player has no state or no current level, so move has no level to
        // leave.
        BackroomsLevel from = state == null || state.getCurrentLevelId() == null
                ? null : core.getLevelRegistry().get(state.getCurrentLevelId());
        return move(player, state, from, levelId);
    }

    private boolean move(Player player, BackroomsPlayerState state, BackroomsLevel from, String levelId) {
        LevelRegistry levels = core.getLevelRegistry();
        BackroomsLevel level = levels.get(levelId);
        // A level that is unknown or regenerating refuses the move before anything changes.
        if (level == null || levels.isRegenerating(levelId)) {
            return false;
        }
        Location to = walkGoal(level) ? spawnOf(levelId) : farSpawn(levelId, player.getUniqueId());
        if (to == null) {
            return false;
        }
        // onPlayerLeave runs only after a destination exists, so an unresolvable destination does
        // not end the player's stay.
        if (from != null && state != null) {
            from.onPlayerLeave(player, state);
        }
        if (!player.teleport(to)) {
            return false;
        }
        // Arrival is recorded only after a successful teleport.
        arrive(player, level);
        return true;
    }

    /** 步行目标从世界出生点量起，所以这种关卡在出生点到达，而不是远处的扇区。 */
    private static boolean walkGoal(BackroomsLevel level) {
        return level instanceof ConfigDrivenLevel c && c.getObjectiveConfig() != null
                && "walk".equalsIgnoreCase(c.getObjectiveConfig().getString("type", ""));
    }

    private Location spawnOf(String levelId) {
        World world = core.getLevelRegistry().getWorld(levelId);
        return world == null ? null : world.getSpawnLocation();
    }

    /** 从后室之外 noclip 进入 level_0。 */
    public boolean noclip(Player player) {
        // Players already in a Backrooms world are refused. The Director starts only after a
        // successful move, as arrive leaves that to the caller.
        if (core.getLevelRegistry().isBackroomsWorld(player.getWorld()) || !moveTo(player, "level_0")) {
            return false;
        }
        core.getDirector().begin(player, core.getLevelRegistry().get("level_0"));
        return true;
    }

    /**
     * 出口被找到：每个玩家同一时间只有一次。先发出可取消的 BackroomsExitFoundEvent，然后播放
     * 出口的过场，结束后离开 from，进入目标关卡；目标为 "overworld" 时离开后室，回到重生点。
     */
    public void performTransition(Player player, BackroomsPlayerState state, BackroomsLevel from, ExitTrigger exit) {
        UUID id = player.getUniqueId();
        // While a player is moving, further exits are ignored.
        if (moving.contains(id)) {
            return;
        }
        BackroomsExitFoundEvent found = new BackroomsExitFoundEvent(player, from.getId(), exit.getId(), exit.getTargetLevelId());
        Bukkit.getPluginManager().callEvent(found);
        // A cancelled event returns before the id is added to moving, so later exits can still
        // fire.
        if (found.isCancelled()) {
            return;
        }
        moving.add(id);
        core.getJavaPlugin().getLogger().info("backrooms: " + player.getName() + " found the exit " + exit.getId()
                + " of " + from.getId() + " -> " + exit.getTargetLevelId());
        exit.playTransitionSequence(player, () -> {
            try {
                // 过场期间死亡、离线或已被送走的玩家不再转移。
                if (player.isOnline() && !player.isDead() && core.getLevelRegistry().getByWorld(player.getWorld()) == from) {
                    complete(player, state, from, exit.getTargetLevelId());
                }
            } finally {
                moving.remove(id);
            }
        });
    }

    private void complete(Player player, BackroomsPlayerState state, BackroomsLevel from, String target) {
        // Leaving to "overworld" ends the run: leave hooks, teleport home, clear plugin data, and
        // drop the player state. No Director is started.
        if ("overworld".equals(target)) {
            from.onPlayerLeave(player, state);
            player.teleport(home(player));
            core.clearPlayer(player.getUniqueId());
            core.getPlayerStateManager().remove(player);
        } else {
            // Instances targeting the player are cleared before the move to the next level.
            core.getEntitySpawner().despawnFor(player.getUniqueId());
            if (!move(player, state, from, target)) {
                core.getJavaPlugin().getLogger().warning("backrooms: " + player.getName()
                        + " could not be moved from " + from.getId() + " to " + target);
                // On a failed move the Director does not start and no progress is fired.
                return;
            }
            core.getDirector().begin(player, core.getLevelRegistry().get(target));
        }
        // Progress is fired both for returns to the overworld and for successful level moves.
        ProgressListener.fire(player, from.getId(), "exit");
    }

    /** 后室之外的重生点：床或重生锚，否则第一个世界的出生点。 */
    private Location home(Player player) {
        // A bed or anchor inside a Backrooms world is ignored, as is a missing one; the first
        // loaded world's spawn is used instead.
        Location bed = player.getPotentialRespawnLocation();
        return bed != null && !core.getLevelRegistry().isBackroomsWorld(bed.getWorld())
                ? bed : Bukkit.getWorlds().get(0).getSpawnLocation();
    }

    /**
     * 到达记录：清空自定义数据、进入时间、当前关卡、占用，然后起始包和关卡目标（Director 由调用者开始），
     * 下一 tick 授予关卡进度。
     */
    private void arrive(Player player, BackroomsLevel level) {
        BackroomsPlayerState state = core.getPlayerStateManager().getOrCreate(player);
        // Custom data is cleared before onPlayerEnter, so the level and the objective start from
        // fresh data.
        state.clearCustomData();
        state.setEntryTimestamp(System.currentTimeMillis());
        state.setCurrentLevelId(level.getId());
        core.getLevelRegistry().markOccupied(level.getId());
        level.onPlayerEnter(player, state);
        for (ItemStack item : core.kitFor(level.getId())) {
            // Kit items that do not fit in the inventory are dropped at the player's feet.
            for (ItemStack left : player.getInventory().addItem(item).values()) {
                player.getWorld().dropItem(player.getLocation(), left);
            }
        }
        beginObjective(player, level, state);
        // The advancement is granted one tick later, and only if the player is still online.
        Bukkit.getScheduler().runTaskLater(core.getJavaPlugin(), () -> {
            if (player.isOnline()) {
                core.getAdvancementManager().grantLevelDiscovery(player, level.getId());
            }
        }, 1L);
    }

    private static void beginObjective(Player player, BackroomsLevel level, BackroomsPlayerState state) {
        // Nothing starts when no Objectives instance exists or the level has no objective section.
        if (Objectives.current != null && level instanceof ConfigDrivenLevel c && c.getObjectiveConfig() != null) {
            Objectives.current.begin(player, c, state);
        }
    }

    /** 在同一关卡重生：目标重新开始（Objectives 保留原来的目标和计数）。 */
    @EventHandler
    public void onRespawn(PlayerPostRespawnEvent event) {
        Player player = event.getPlayer();
        BackroomsPlayerState state = core.getPlayerStateManager().get(player);
        BackroomsLevel level = core.getLevelRegistry().getByWorld(player.getWorld());
        // Only respawns inside the state's current level restart the objective.
        if (state != null && level != null && level.getId().equals(state.getCurrentLevelId())) {
            beginObjective(player, level, state);
        }
    }

    @EventHandler
    public void onRegenerate(BackroomsLevelRegenerateEvent event) {
        // Sector data for a regenerated level is discarded.
        sectors.forgetLevel(event.getLevel());
    }
}
