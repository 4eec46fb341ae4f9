/*
 * Runs a repeating one-tick task that tries to spawn configured entity types near players in a
 * level every check_seconds, and drives or removes each live instance every tick. Live instances
 * are kept in live, keyed by instance id, and remove is the only place an entry is dropped and its
 * type asked to despawn. A spawn attempt tries up to three spots. For each spot it filters types
 * by per-type cap, light and their own shouldSpawn, then picks one at random. Listeners cancel
 * player hits on engine entities when BackroomsEntityHitEvent refuses them, and clear a player's
 * instances on quit or world change.
 */
package com.f66.backrooms.entity;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.api.event.BackroomsEntityHitEvent;
import com.f66.backrooms.fear.FearPlaces;
import com.f66.backrooms.level.BackroomsLevel;
import com.f66.backrooms.level.ConfigDrivenLevel;
import com.f66.backrooms.level.LevelRegistry;
import com.f66.backrooms.level.SpawnFinder;
import com.f66.backrooms.player.BackroomsPlayerState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

/**
 * 实体生成器：按关卡的 entity_instances 在玩家周围生成实体，每刻驱动它们，
 * 并在过期、寿命用尽、实体全部消失、目标离线/死亡/换世界时销毁。
 *
 * 配置段 backrooms.entity_spawner：
 *   check_seconds: 30             // 每隔多少秒为每个玩家检查一次生成
 *   lifetime_seconds: 60          // 每个实例最多存在多久
 *   spawn_distance_min: 12        // 生成点与玩家的水平距离范围
 *   spawn_distance_max: 25
 *   max_entities_per_player: 1    // 每个玩家同时最多有几个实例
 */
public class EntitySpawner implements Listener {

    /** 引擎生成的实体的标记（STRING），值说明是什么实体。 */
    public static final NamespacedKey TAG = NamespacedKey.fromString("backrooms:entity");

    /** 每次检查最多尝试几个生成点。 */
    private static final int SPOT_ROUNDS = 3;

    private final BackroomsPlugin core;

    private int checkSeconds = 30;
    private int lifetimeSeconds = 60;
    private double distanceMin = 12;
    private double distanceMax = 25;
    private int maxPerPlayer = 1;

    /** 运行中的实例，按实例 ID。 */
    private final Map<UUID, Live> live = new LinkedHashMap<>();
    /**
     * null while stopped.
     */
    private BukkitTask task;
    /**
     * Counts ticks since the last start; spawn checks are scheduled from it.
     */
    private long ticks;

    /** 一个运行中的实例和生成它的实体类型。 */
    private record Live(BackroomsEntity type, EntityHandle handle) {
    }

    public EntitySpawner(BackroomsPlugin core) {
        this.core = core;
    }

    /** 只写入标记：调用方在 world.spawn(..., consumer) 里使用，此时实体还没有加入世界。 */
    public static void tagEntity(Entity entity, String tag) {
        entity.getPersistentDataContainer().set(TAG, PersistentDataType.STRING, tag);
    }

    public void loadConfig(ConfigurationSection c) {
        if (c == null) return;
        // Values are clamped. check_seconds 0 becomes 1. A spawn_distance_max below the minimum,
        // such as min 20 and max 10, is raised to 20. max_entities_per_player 0 stops all
        // spawning, because count >= 0 always holds.
        checkSeconds = Math.max(1, c.getInt("check_seconds", checkSeconds));
        lifetimeSeconds = Math.max(1, c.getInt("lifetime_seconds", lifetimeSeconds));
        distanceMin = Math.max(0, c.getDouble("spawn_distance_min", distanceMin));
        distanceMax = Math.max(distanceMin, c.getDouble("spawn_distance_max", distanceMax));
        maxPerPlayer = Math.max(0, c.getInt("max_entities_per_player", maxPerPlayer));
    }

    public void start() {
        // Cancelling any earlier task keeps a second start from ticking twice per tick.
        if (task != null) task.cancel();
        ticks = 0;
        task = Bukkit.getScheduler().runTaskTimer(core.getJavaPlugin(), this::tick, 1L, 1L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Iterates a copy because remove deletes from live.
        for (Live l : new ArrayList<>(live.values())) {
            remove(l);
        }
    }

    /** 销毁所有以该玩家为目标的实例。 */
    public void despawnFor(UUID id) {
        for (Live l : new ArrayList<>(live.values())) {
            if (l.handle().targetPlayerUuid().equals(id)) remove(l);
        }
    }

    /** 有会攻击的实例正以该玩家为目标。 */
    public boolean hunted(Player p) {
        UUID id = p.getUniqueId();
        for (Live l : live.values()) {
            // Only aggressive types count as hunting.
            if (l.type().aggressive() && l.handle().targetPlayerUuid().equals(id)) return true;
        }
        return false;
    }

    // --- 每刻 ---------------------------------------------------------------

    private void tick() {
        long t0 = core.getTimers().start();
        ticks++;
        // With check_seconds 30 this fires every 600 ticks. The first check comes 600 ticks after
        // start, not immediately.
        if (ticks % (checkSeconds * 20L) == 0) {
            check();
        }
        // A copy, because over and remove may delete entries during the loop.
        for (Live l : new ArrayList<>(live.values())) {
            if (over(l)) {
                remove(l);
                continue;
            }
            try {
                l.type().tick(l.handle());
            } catch (RuntimeException e) {
                core.getJavaPlugin().getLogger().warning("backrooms: entity " + l.handle().entityId() + ": " + e);
                remove(l);
            }
        }
        core.getTimers().stop("entities", t0);
    }

    /** 实例该结束了：目标不在了、换了世界，实体全部消失，寿命用尽或实体自己过期。 */
    private boolean over(Live l) {
        EntityHandle h = l.handle();
        Player target = Bukkit.getPlayer(h.targetPlayerUuid());
        if (target == null || !target.isOnline() || target.isDead()) return true;
        // The world is compared with the spawn location's world, so a target who left that world
        // ends the instance.
        if (!target.getWorld().equals(h.spawnLocation().getWorld())) return true;
        boolean any = false;
        for (Entity e : h.bukkitEntities()) {
            if (e.isValid()) {
                any = true;
                break;
            }
        }
        // If every entity is invalid (killed or unloaded), the instance is over even though its
        // type never said so.
        if (!any) return true;
        // The global lifetime: 60 seconds means 1200 ticks after the spawn tick. It is checked
        // before the type's own expired.
        if (Bukkit.getCurrentTick() - h.spawnTick() >= lifetimeSeconds * 20L) return true;
        return l.type().expired(h);
    }

    private void remove(Live l) {
        // The entry is dropped from live first, so a despawn that throws still leaves no stale
        // entry; the catch then removes the Bukkit entities directly.
        live.remove(l.handle().instanceId());
        try {
            l.type().despawn(l.handle());
        } catch (RuntimeException e) {
            core.getJavaPlugin().getLogger().warning("backrooms: entity " + l.handle().entityId() + ": " + e);
            for (Entity ent : l.handle().bukkitEntities()) {
                ent.remove();
            }
        }
    }

    // --- 生成 ---------------------------------------------------------------

    /** 为每个在关卡里游戏的玩家检查一次生成。 */
    private void check() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Dead players and players not in play according to LevelRegistry are skipped.
            if (p.isDead() || !LevelRegistry.inGioco(p)) continue;
            BackroomsLevel level = core.getLevelRegistry().getByWorld(p.getWorld());
            // Only config-driven levels that define entity instances can spawn anything.
            if (!(level instanceof ConfigDrivenLevel cdl) || cdl.getEntityInstances().isEmpty()) continue;
            BackroomsPlayerState state = core.getPlayerStateManager().get(p);
            // The state's current level must match the world's level, so a player whose state
            // points elsewhere gets nothing.
            if (state == null || !level.getId().equals(state.getCurrentLevelId())) continue;
            // This is the global per-player cap over all types, with null meaning any type.
            if (count(p.getUniqueId(), null) >= maxPerPlayer) continue;
            trySpawn(p, state, cdl.getEntityInstances());
        }
    }

    private void trySpawn(Player p, BackroomsPlayerState state, List<BackroomsEntity> instances) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        for (int round = 0; round < SPOT_ROUNDS; round++) {
            Location spot = spot(p);
            if (spot == null) continue;
            Block feet = spot.getBlock();
            // Light is the brighter of the feet block and the block above it.
            int light = Math.max(feet.getLightLevel(), feet.getRelative(0, 1, 0).getLightLevel());
            // Sky light 15 is taken to mean direct open sky at that spot.
            boolean direct = feet.getLightFromSky() >= 15;   // 天空直射
            List<BackroomsEntity> fit = new ArrayList<>();
            for (BackroomsEntity type : instances) {
                // A negative per-type cap means unlimited.
                if (type.maxPerPlayer() >= 0 && count(p.getUniqueId(), type) >= type.maxPerPlayer()) continue;
                if (type.maxLight() >= 0 && light > type.maxLight()) continue;
                if (!type.shouldSpawn(p, state, light, direct)) continue;
                fit.add(type);
            }
            // Light differs from spot to spot, so when no type fits here, another spot is tried.
            if (fit.isEmpty()) continue;
            // Each fitting type has an equal chance. With three fitting types, each is picked one
            // time in three.
            BackroomsEntity type = fit.get(rnd.nextInt(fit.size()));
            EntityHandle handle = type.spawn(spot, p);
            // The method returns after one spawn attempt even if spawn gave null, so a failed
            // spawn uses up this check.
            if (handle != null) live.put(handle.instanceId(), new Live(type, handle));
            return;
        }
    }

    /**
     * 离玩家 spawn_distance_min..max（水平）的站立点：先找玩家看得见的，
     * 找不到时取任意方向的空位。
     */
    private Location spot(Player p) {
        Location feet = p.getLocation();
        // First asks FearPlaces for a spot in front of where the player is looking. When it finds
        // none, a random direction is used.
        Location s = FearPlaces.aheadOf(p, FearPlaces.lookNow(p), distanceMin, distanceMax, 180, 12);
        if (s == null) {
            ThreadLocalRandom rnd = ThreadLocalRandom.current();
            double ang = rnd.nextDouble(Math.PI * 2);
            // A uniform distance in the configured range. With min 12, max 25 and a random value
            // of 0.5, d is 18.5.
            double d = distanceMin + rnd.nextDouble() * (distanceMax - distanceMin);
            int x = (int) Math.floor(feet.getX() + Math.cos(ang) * d);
            int z = (int) Math.floor(feet.getZ() + Math.sin(ang) * d);
            World w = p.getWorld();
            // x >> 4 and z >> 4 are chunk coordinates. An unloaded chunk gives no spot rather than
            // being loaded.
            if (!w.isChunkLoaded(x >> 4, z >> 4)) return null;
            s = SpawnFinder.nearestFree(w, x, feet.getBlockY(), z, 1);
        }
        if (s == null) return null;
        double dx = s.getX() - feet.getX(), dz = s.getZ() - feet.getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // The distance is checked again for both sources, because the returned point can differ
        // from the chosen one. With min 12, a point 11.5 blocks away is rejected.
        return d >= distanceMin && d <= distanceMax ? s : null;
    }

    /** 以该玩家为目标的实例数；type 为 null 时统计所有类型。 */
    private int count(UUID target, BackroomsEntity type) {
        int n = 0;
        for (Live l : live.values()) {
            // Types are compared by identity, so each configured instance object counts
            // separately.
            if (l.handle().targetPlayerUuid().equals(target) && (type == null || l.type() == type)) n++;
        }
        return n;
    }

    // --- 事件 ---------------------------------------------------------------

    /** 玩家打中引擎实体：触发 BackroomsEntityHitEvent，被取消则这次攻击作废。 */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        Player player = null;
        if (event.getDamager() instanceof Player p) {
            player = p;
        } else if (event.getDamager() instanceof Projectile pr && pr.getShooter() instanceof Player p) {
            player = p;
        }
        if (player == null) return;
        String entityId = engineId(event.getEntity());
        // Hits on entities that are not live instances are left untouched. ignoreCancelled means
        // hits already cancelled never reach this.
        if (entityId != null && !BackroomsEntityHitEvent.allow(player, entityId, event.getFinalDamage())) {
            event.setCancelled(true);
        }
    }

    /** 该 Bukkit 实体所属实例的实体 ID；不是运行中的实例时为 null。 */
    private String engineId(Entity entity) {
        // A linear scan over every live handle and each of its Bukkit entities.
        UUID id = entity.getUniqueId();
        for (Live l : live.values()) {
            for (Entity e : l.handle().bukkitEntities()) {
                if (e.getUniqueId().equals(id)) return l.handle().entityId();
            }
        }
        return null;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Instances end as soon as their target quits.
        despawnFor(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onWorld(PlayerChangedWorldEvent event) {
        // Instances also end on any world change, including moves between levels.
        despawnFor(event.getPlayer().getUniqueId());
    }
}
