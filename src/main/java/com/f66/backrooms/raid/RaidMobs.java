package com.f66.backrooms.raid;

import com.f66.backrooms.hunt.Segugio;
import com.f66.backrooms.raid.RaidRun.Raider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Raid mobs: waves of hostile mobs that hunt each raider, the first after
 * {@code first_after_seconds}, then every {@code every_seconds}.
 *
 * <p>They spawn out of sight ({@linkplain Segugio#hidden}), chase the player
 * they belong to, and are removed when they stray too far or the run closes.
 */
final class RaidMobs implements Listener {

    /** UUID of the player the mob hunts. */
    static final NamespacedKey MOB = NamespacedKey.fromString("backrooms:raid-mob");
    /** Tick di nascita: orizzonte per la rimozione a distanza. */
    static final NamespacedKey BORN = NamespacedKey.fromString("backrooms:raid-mob-born");

    private final Raid raid;

    private boolean enabled = true;
    private int[] every = {120, 240};
    private int[] solo = {1, 3};
    private int[] group = {2, 3};
    private int firstAfter = 120;
    private int maxAlive = 4;
    private double[] distance = {20.0, 30.0};
    private List<EntityType> types = List.of(
            EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER);

    RaidMobs(Raid raid) {
        this.raid = raid;
    }

    void loadConfig(ConfigurationSection config) {
        if (config == null) return;
        enabled = config.getBoolean("enabled", true);
        every = range(config, "every_seconds", every);
        solo = range(config, "per_wave_alone", solo);
        group = range(config, "per_wave_each", group);
        // Values below zero are clamped to zero. maxAlive below is kept at 1 or more.
        firstAfter = Math.max(0, config.getInt("first_after_seconds", firstAfter));
        maxAlive = Math.max(1, config.getInt("max_alive_each", maxAlive));

        List<Integer> dist = config.getIntegerList("distance");
        // Only an entry of exactly two numbers is used. The pair is ordered so distance[0] is the
        // minimum.
        if (dist.size() == 2) {
            distance = new double[]{
                    Math.min(dist.get(0), dist.get(1)), Math.max(dist.get(0), dist.get(1))};
        }
        if (config.isList("types")) {
            List<EntityType> parsed = new ArrayList<>();
            for (String name : config.getStringList("types")) {
                try {
                    EntityType type = EntityType.valueOf(name.toUpperCase(Locale.ROOT));
                    // Only Mob types are accepted: no armor stands, items or other entities.
                    if (type.getEntityClass() != null && Mob.class.isAssignableFrom(type.getEntityClass())) {
                        parsed.add(type);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
            // With no valid name the previous list stays, so types is never empty and
            // nextInt(types.size()) in wave() cannot receive zero.
            if (!parsed.isEmpty()) types = List.copyOf(parsed);
        }
    }

    private static int[] range(ConfigurationSection config, String path, int[] fallback) {
        List<Integer> list = config.getIntegerList(path);
        return list.size() == 2
                ? new int[]{Math.min(list.get(0), list.get(1)), Math.max(list.get(0), list.get(1))}
                : fallback;
    }

    private static int between(int[] range) {
        // Inclusive draw from range[0] to range[1], e.g. {120, 240} gives 120..240. It relies on
        // range[0] <= range[1], which range() ensures by ordering the pair.
        return range[0] + ThreadLocalRandom.current().nextInt(range[1] - range[0] + 1);
    }

    // ------------------------------------------------------------------ tick

    /**
     * Per-second update for one raider: forgets dead mobs, retargets or releases
     * the living ones and spawns waves when due. {@code groupSize} is the number
     * of raiders in the run.
     */
    void second(RaidRun run, Player player, Raider raider, int groupSize) {
        // Forget mobs that died or were removed.
        raider.mobs.removeIf(mob -> !mob.isValid() || mob.isDead());

        boolean down = hidden(player) || Raid.downed(player);
        // An explicit iterator lets removed mobs leave the list during the loop.
        for (Iterator<Mob> iterator = raider.mobs.iterator(); iterator.hasNext(); ) {
            Mob mob = iterator.next();
            // A mob without a BORN tag reads as born this tick, so its age stays 0 and the
            // distance removal never applies to it.
            int born = mob.getPersistentDataContainer().getOrDefault(BORN,
                    PersistentDataType.INTEGER, Bukkit.getCurrentTick());
            // After 90 seconds, mobs in another world or more than 24 blocks
            // away from their player are removed.
            if (Bukkit.getCurrentTick() - born > 1800
                    && (mob.getWorld() != player.getWorld()
                    || mob.getLocation().distanceSquared(player.getLocation()) > 24 * 24)) {
                mob.remove();
                iterator.remove();
                continue;
            }
            if (down) {
                // Hidden or downed: the mobs drop the player as target.
                if (mob.getTarget() == player) mob.setTarget(null);
            } else if (mob.getTarget() != player) {
                mob.setTarget(player);
            }
        }

        // No waves when disabled, for staff-free players, or before first_after_seconds.
        if (!enabled || raid.staffFree(player) || run.seconds < firstAfter) return;
        if (raider.nextMobsAt == 0) {
            // A zero nextMobsAt means no wave is scheduled yet. The first one lands firstAfter
            // plus 0..(every[1] - every[0]) seconds into the run, so 120..240 with the defaults.
            raider.nextMobsAt = firstAfter + ThreadLocalRandom.current().nextInt(every[1] - every[0] + 1);
        }
        if (run.seconds < raider.nextMobsAt) return;

        // While the Segugio is active on the player, or the player is downed, retry in 15 seconds.
        Segugio hunt = raid.core().getSegugio();
        if ((hunt != null && hunt.active(player)) || Raid.downed(player)) {
            // Only the schedule moves forward, so the wave fires as soon as the Segugio and downed
            // checks clear.
            raider.nextMobsAt = run.seconds + 15;
            return;
        }
        // The next wave is scheduled before spawning, so a wave that places no mobs still waits a
        // full interval instead of retrying every second.
        raider.nextMobsAt = run.seconds + between(every);
        wave(run, player, raider, groupSize);
    }

    /** Spawns a wave. Returns the number of mobs actually spawned. */
    int wave(RaidRun run, Player player, Raider raider, int groupSize) {
        raider.mobs.removeIf(mob -> !mob.isValid() || mob.isDead());
        int count = between(groupSize > 1 ? group : solo);
        // With maxAlive or more mobs already alive, count drops to zero or below and the loop
        // spawns nothing.
        count = Math.min(count, maxAlive - raider.mobs.size());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Location spot = Segugio.hidden(player, distance[0], distance[1], 24);
            // No hidden spot found means this slot is skipped, and the return value counts only
            // mobs actually spawned.
            if (spot == null) continue;
            EntityType type = types.get(ThreadLocalRandom.current().nextInt(types.size()));
            Entity spawned = spot.getWorld().spawnEntity(spot, type);
            if (!(spawned instanceof Mob mob)) {
                spawned.remove();
                continue;
            }
            // Riders and mounts spawned along with the mob are removed.
            for (Entity rider : mob.getPassengers()) rider.remove();
            Entity mount = mob.getVehicle();
            if (mount != null) {
                mob.leaveVehicle();
                mount.remove();
            }
            // Not saved with the chunk, and not despawned by vanilla distance rules. Cleanup is
            // left to second(), orphans() and close().
            mob.setPersistent(false);
            mob.setRemoveWhenFarAway(false);
            AttributeInstance reach = mob.getAttribute(Attribute.FOLLOW_RANGE);
            // Follow range is raised to at least 48 so a mob spawned up to distance[1] blocks away
            // can still track its player. A higher base value is kept.
            if (reach != null) reach.setBaseValue(Math.max(reach.getBaseValue(), 48.0));

            var pdc = mob.getPersistentDataContainer();
            pdc.set(MOB, PersistentDataType.STRING, player.getUniqueId().toString());
            pdc.set(BORN, PersistentDataType.INTEGER, Bukkit.getCurrentTick());
            mob.setTarget(player);
            raider.mobs.add(mob);
            names.add(type.name().toLowerCase(Locale.ROOT));
        }
        if (!names.isEmpty()) {
            raid.plugin().getLogger().info("backrooms: raid #" + run.id + ": " + names.size()
                    + " mobs for " + player.getName() + " " + names);
        }
        return names.size();
    }

    /**
     * The mobs of raiders no longer alive in the raid world move to the nearest
     * raider within 48 blocks; if there is none, they are removed.
     */
    void orphans(RaidRun run) {
        for (Raider owner : run.raiders.values()) {
            if (owner.mobs.isEmpty()) continue;
            // Raiders not inside the raid, offline, dead or in another world give up their mobs.
            Player here = owner.inside() ? Bukkit.getPlayer(owner.id) : null;
            if (here != null && here.isOnline() && !here.isDead()
                    && here.getWorld() == run.area.world) continue;

            for (Mob mob : owner.mobs) {
                if (!mob.isValid()) continue;
                Raider next = null;
                Player target = null;
                // Starting at 48 squared means only raiders strictly within 48 blocks qualify.
                double best = 48.0 * 48.0;
                for (Raider other : run.raiders.values()) {
                    Player candidate = other.inside() ? Bukkit.getPlayer(other.id) : null;
                    if (candidate == null || candidate.isDead()
                            || candidate.getWorld() != mob.getWorld()) continue;
                    double distance = candidate.getLocation().distanceSquared(mob.getLocation());
                    if (distance < best) {
                        best = distance;
                        next = other;
                        target = candidate;
                    }
                }
                if (next == null) {
                    // No raider close enough: the mob is removed.
                    mob.remove();
                    continue;
                }
                mob.getPersistentDataContainer().set(MOB, PersistentDataType.STRING,
                        target.getUniqueId().toString());
                mob.setTarget(target);
                // The mob becomes owned by the new raider. Its tag and target were updated above
                // so onTarget follows the same player.
                next.mobs.add(mob);
            }
            // Every mob has now been reassigned or removed, so the owner keeps none.
            owner.mobs.clear();
        }
    }

    /** Ends the run: removes every raider's mobs. */
    void close(RaidRun run) {
        for (Raider raider : run.raiders.values()) {
            for (Mob mob : raider.mobs) {
                if (mob.isValid()) mob.remove();
            }
            raider.mobs.clear();
        }
    }

    // ---------------------------------------------------------------- bersaglio

    /**
     * Keeps raid mobs on the player they belong to, unless that player is
     * hiding or downed.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTarget(EntityTargetEvent event) {
        // Cheap exit while no raid is running, since this fires for every targeting event on the
        // server.
        if (raid.runs.isEmpty()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        // Only mobs in raid worlds are steered. The owner tag alone is not enough.
        if (!mob.getWorld().getName().startsWith("bkrms_raid_")) return;
        String owner = mob.getPersistentDataContainer().get(MOB, PersistentDataType.STRING);
        if (owner == null) return;
        Player player;
        try {
            player = Bukkit.getPlayer(UUID.fromString(owner));
        } catch (IllegalArgumentException e) {
            // A malformed owner tag leaves the event unchanged.
            return;
        }
        if (player == null || player.isDead() || player.getWorld() != mob.getWorld()) return;
        // A hidden or downed owner leaves the mob's chosen target as is, matching the release done
        // in second().
        if (event.getTarget() == player || hidden(player) || Raid.downed(player)) return;
        event.setTarget(player);
    }

    // ----------------------------------------------------------- letture

    private boolean hidden(Player player) {
        return raid.core().getHiding() != null
                && raid.core().getHiding().closetDoor(player) != null;
    }
}
