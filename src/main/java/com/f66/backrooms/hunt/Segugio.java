package com.f66.backrooms.hunt;

import com.destroystokyo.paper.entity.Pathfinder;
import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.chat.Notices;
import com.f66.backrooms.entity.EntitySpawner;
import com.f66.backrooms.entity.EntityUtil;
import com.f66.backrooms.fear.Director;
import com.f66.backrooms.fear.FearPlaces;
import com.f66.backrooms.fear.Gaze;
import com.f66.backrooms.lang.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class Segugio {

    /* ---- machine ------------------------------------------------------------- */

    enum Phase { QUIET, NEAR, CHASE, SEARCH, LEAVE }

    /**
     * Time fields here are server ticks, except seconds and nextAt, which count the per-player
     * second clock driven by second(); threat and threatAt are also ticks. A fresh Hunt is QUIET
     * with nextAt 0.
     */
    private static final class Hunt {
        Phase phase = Phase.QUIET;
        String level;
        int seconds;
        int nextAt;
        Zombie body;
        int started;
        int lastSeenTick;
        int searchUntil;
        int nextPath;
        int stunUntil;
        int torchTicks;
        int nextSound;
        int stuckCheck;
        int doorSince = -1;
        double stuckDist = Double.MAX_VALUE;
        boolean unreachable;
        Location searchAt;
        Location pathTo;
        Location heard;    // last noise heard: the search goes there
        Location zone;     // current wandering spot of the hidden phase
        Location leaveTo;
        double zoneRadius;
        int zoneUntil;
        int threat;        // standing-around meter, in ticks
        int threatAt;      // target for that meter, randomized each visit
        int leaveUntil;
        final Set<Long> saved = new HashSet<>();
        int saves;
        long checkCloset;  // key of the closet the Hound is going to open
        int retargetAt;   // next look for a player closer to the body than its owner
    }

    /* ---- config -------------------------------------------------------------- */

    private final BackroomsPlugin core;
    private final Map<UUID, Hunt> hunts = new HashMap<>();
    private BukkitTask task;

    private boolean enabled = true;
    private Set<String> levels = Set.of("level_1", "level_2", "level_3", "level_4", "level_5", "level_7", "level_37",
            "level_84", "level_101", "level_64637");
    private int[] first = {60, 120};
    private int[] between = {90, 180};
    private int[] search = {15, 25};
    private int maxSeconds = 120;
    private int alertSeconds = 8;
    private int loseTicks = 60;
    private int jumpSeconds = 2;
    private double chaseSpeed = 5.0;
    private double nearSpeed = 3.0;
    private double spawnMin = 22;
    private double spawnMax = 36;
    private double catchDistance = 1.5;
    /** How far above the body a player can still be grabbed. */
    private double catchAbove = 2.5;
    private double damage = 12.0;
    private double groupRadius = 64.0;
    private int pathRange = 64;
    private int darknessSeconds = 5;
    private int stunTicks = 40;
    private int torchToStun = 20;
    /** Levels where a caught player is dragged this many blocks toward the spawn. */
    private Map<String, Integer> dragBack = Map.of("level_4", 150);
    private int[] zoneStart = {12, 20};
    private int[] threatSeconds = {40, 60};
    private double zoneShrink = 0.7;
    private double zoneMin = 4.0;
    private double hearRadius = 16.0;
    private double threatRadius = 15.0;
    /** Chance to mark the closet a lost player hid in, once enough closets have saved him. */
    private double closetCheckChance = 0.5;
    private int closetSaves = 2;

    /* ---- look and tuning ----------------------------------------------------- */

    private static final NamespacedKey HINT = NamespacedKey.fromString("backrooms:segugio_hint");
    /** Ticks between runs of the hunt task. */
    private static final int STEP = 2;
    /** Skin texture of the Hound's head. */
    private static final String SKIN = "https://textures.minecraft.net/texture/"
            + "1a3ff7558569a21e1d6bc1f586b0edc05c03289791025408653dd4b0bc92010a";
    /** Marks a downed player; only read here. */
    private static final NamespacedKey DOWNED = NamespacedKey.fromString("assedio:a-terra");

    private final ItemStack head;

    public Segugio(BackroomsPlugin core) {
        this.core = core;
        long t0 = System.nanoTime();
        // Warm-up: the head item and a dressed body are built once at boot.
        this.head = new ItemStack(Material.PLAYER_HEAD);
        head.editMeta(SkullMeta.class, m -> m.setPlayerProfile(EntityUtil.buildProfileFromUrl(SKIN)));
        try {
            var w = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
            if (w != null) {
                // createEntity builds a zombie without adding it to the world.
                Zombie z = w.createEntity(
                        new Location(w, 0, w.getMinHeight(), 0), Zombie.class);
                dress(z, head.clone());
                AttributeInstance mv = z.getAttribute(Attribute.MOVEMENT_SPEED);
                if (mv != null) mv.setBaseValue(Ombra.speedAttribute(chaseSpeed));
            }
        } catch (RuntimeException | LinkageError e) {
            // A failure here only logs a warning, and the constructor still finishes.
            core.getJavaPlugin().getLogger().warning("backrooms: the Hound's warm-up: " + e);
        }
        core.getJavaPlugin().getLogger().info(String.format(Locale.ROOT,
                "backrooms: the Hound ready in %.1f ms", (System.nanoTime() - t0) / 1_000_000.0));
    }

    public void loadConfig(ConfigurationSection c) {
        if (c == null) return;
        enabled = c.getBoolean("enabled", true);
        // The list replaces the whole default set, but only when the key holds a list.
        if (c.isList("levels")) levels = Set.copyOf(c.getStringList("levels"));
        first = range(c, "first_seconds", first);
        between = range(c, "between_seconds", between);
        search = range(c, "search_seconds", search);
        maxSeconds = Math.max(20, c.getInt("max_seconds", maxSeconds));
        alertSeconds = Math.max(1, c.getInt("lever_alert_seconds", alertSeconds));
        jumpSeconds = Math.max(0, c.getInt("jump_seconds", jumpSeconds));
        // The value is read in seconds and stored in ticks. The default 3.0 gives 60, and it never
        // goes below 10.
        loseTicks = Math.max(10, (int) Math.round(c.getDouble("lose_seconds", 3.0) * 20));
        chaseSpeed = Math.max(1.0, c.getDouble("chase_speed", chaseSpeed));
        // chaseSpeed is read first because near_speed is capped by it.
        nearSpeed = Math.max(0.5, Math.min(chaseSpeed, c.getDouble("near_speed", nearSpeed)));
        List<Integer> d = c.getIntegerList("spawn_distance");
        if (d.size() == 2) {
            // [10, 40] gives 10 and 40. [5, 6] gives 8 and 10, since the minimum is at least 8 and
            // the maximum at least two above it.
            spawnMin = Math.max(8, Math.min(d.get(0), d.get(1)));
            spawnMax = Math.max(spawnMin + 2, Math.max(d.get(0), d.get(1)));
        }
        catchDistance = Math.max(0.8, c.getDouble("catch_distance", catchDistance));
        catchAbove = Math.max(0.0, c.getDouble("catch_above", catchAbove));
        damage = Math.max(0.0, c.getDouble("damage", damage));
        darknessSeconds = Math.max(0, c.getInt("darkness_seconds", darknessSeconds));
        groupRadius = Math.max(0, c.getDouble("group_radius", groupRadius));
        // This also becomes the FOLLOW_RANGE of each new body.
        pathRange = Math.max(16, Math.min(128, c.getInt("path_range", pathRange)));
        stunTicks = Math.max(0, c.getInt("stun_ticks", stunTicks));
        torchToStun = Math.max(1, c.getInt("torch_ticks_to_stun", torchToStun));
        zoneStart = range(c, "zone_start", zoneStart);
        zoneShrink = Math.max(0.1, Math.min(1.0, c.getDouble("zone_shrink", zoneShrink)));
        zoneMin = Math.max(1.0, c.getDouble("zone_min", zoneMin));
        hearRadius = Math.max(0, c.getDouble("hear_radius", hearRadius));
        threatRadius = Math.max(0, c.getDouble("threat_radius", threatRadius));
        threatSeconds = range(c, "threat_seconds", threatSeconds);
        closetSaves = Math.max(0, c.getInt("closet_saves", closetSaves));
        closetCheckChance = Math.max(0, Math.min(1, c.getDouble("closet_check_chance", closetCheckChance)));
        // A drag_back section replaces the whole map. Negative distances become 0, and 0 means no
        // drag.
        ConfigurationSection drag = c.getConfigurationSection("drag_back");
        if (drag != null) {
            Map<String, Integer> m = new HashMap<>();
            for (String k : drag.getKeys(false)) m.put(k, Math.max(0, drag.getInt(k)));
            dragBack = Map.copyOf(m);
        }
    }

    /**
     * Two numbers are taken in either order and clamped to zero or more: [30, 10] gives {10, 30},
     * and [-5, 4] gives {0, 4}. Any other length keeps the default.
     */
    private static int[] range(ConfigurationSection c, String key, int[] def) {
        List<Integer> r = c.getIntegerList(key);
        if (r.size() != 2) return def;
        return new int[]{Math.max(0, Math.min(r.get(0), r.get(1))),
                         Math.max(0, Math.max(r.get(0), r.get(1)))};
    }

    /**
     * The range is inclusive at both ends: {60, 120} gives 60 to 120. range() keeps r[0] <= r[1],
     * so the bound passed to nextInt is at least 1.
     */
    private static int between(int[] r) {
        return r[0] + ThreadLocalRandom.current().nextInt(r[1] - r[0] + 1);
    }

    public boolean allowedIn(String level) {
        return enabled && level != null && levels.contains(level);
    }

    /** True while a hunt on this player is under way. */
    public boolean active(Player p) {
        Hunt h = hunts.get(p.getUniqueId());
        return h != null && h.phase != Phase.QUIET;
    }

    public String describe(Player p) {
        Hunt h = hunts.get(p.getUniqueId());
        if (h == null) return "none";
        // Threat is shown in seconds: 240 of 1200 ticks reads "threat 12/60s".
        return h.phase.name().toLowerCase() + (h.phase == Phase.QUIET
                ? " in " + Math.max(0, h.nextAt - h.seconds) + "s"
                : " threat " + h.threat / 20 + "/" + h.threatAt / 20 + "s")
                + (h.saves > 0 ? " closets " + h.saves : "");
    }

    /** Starts a hunt on the player right now, if possible. @return whether it started. */
    public boolean soon(Player p) {
        if (!allowedIn(core.getApi().levelOf(p.getWorld())) || p.isDead()) return false;
        // A hunt created here has nextAt 0, so if start() fails, the next unpaused second() call
        // tries again at once.
        Hunt h = hunts.computeIfAbsent(p.getUniqueId(), u -> new Hunt());
        if (h.phase != Phase.QUIET) return false;
        h.level = core.getApi().levelOf(p.getWorld());
        return start(p, h);
    }

    /**
     * Sends the Hound away from its player. Does nothing when it is already leaving.
     * @return whether there was a Hound to send away.
     */
    public boolean retreat(Player p) {
        Hunt h = hunts.get(p.getUniqueId());
        if (h == null || h.phase == Phase.QUIET || h.phase == Phase.LEAVE || h.body == null) return false;
        goAway(p, h, Bukkit.getCurrentTick());
        return true;
    }

    /** One second of the clock. */
    public void second(Player p, String level) {
        if (!allowedIn(level) || p.isDead()) return;
        Hunt h = hunts.get(p.getUniqueId());
        // a quiet hunt from another level starts over
        if (h == null || (h.phase == Phase.QUIET && !level.equals(h.level))) {
            h = new Hunt();
            h.level = level;
            h.nextAt = between(first);
            hunts.put(p.getUniqueId(), h);
        }
        // a paused player's clock does not run
        if (core.getDirector().paused(p)) return;
        h.seconds++;

        if (h.phase == Phase.QUIET && h.seconds >= h.nextAt) {
            long t0 = core.getTimers().start();
            // After a failed start, the next try comes five clock seconds later.
            if (!start(p, h)) h.nextAt = h.seconds + 5; // nowhere to put it, try again later
            core.getTimers().stop("segugio-start", t0);
            return;
        }
        // A Hound in motion computes by itself, in tick().
    }

    /** A jump on a raid level brings the next hunt a few seconds closer. */
    public void jumped(Player p) {
        if (jumpSeconds <= 0) return;
        Hunt h = hunts.get(p.getUniqueId());
        if (h == null || h.phase != Phase.QUIET || h.level == null
                || !h.level.startsWith("raid_") || !allowedIn(h.level)) return;
        h.nextAt = jumpNext(h.seconds, h.nextAt, jumpSeconds);
    }

    /* ---- pure logic ------------------------------------------------------------ */

    /** Above the body by no more than {@code above}, and within {@code reach} horizontally. */
    public static boolean reachesUp(double dx, double dy, double dz, double reach, double above) {
        // The player must be strictly above: dy of 0 or less is left to the plain distance check.
        // dx 1, dz 1, dy 2 with reach 1.5 and above 2.5 passes, since 2 <= 2.25.
        return dy > 0 && dy <= above && dx * dx + dz * dz <= reach * reach;
    }

    /**
     * A jump brings the forecast {@code jump} seconds closer, but never below five
     * seconds from now.
     */
    public static int jumpNext(int seconds, int nextAt, int jump) {
        // seconds 10, nextAt 30, jump 2 gives 28. nextAt 17, jump 5 gives 15, capped at five
        // seconds from now. nextAt 14 is left as it is.
        return nextAt - seconds > 5 ? Math.max(seconds + 5, nextAt - jump) : nextAt;
    }

    /** A lever was pulled: brings a quiet hunt closer, or draws a search to the spot. */
    public void alert(Player p, Location lever) {
        if (!allowedIn(core.getApi().levelOf(p.getWorld()))) return;
        Hunt h = hunts.get(p.getUniqueId());
        if (h == null) return;
        // The noise is kept in every phase. A lever heard during a chase stays in h.heard, so the
        // search that follows wanders around it first.
        h.heard = lever.clone();
        if (h.phase == Phase.QUIET) {
            // This only ever brings the start closer, to within alertSeconds.
            h.nextAt = Math.min(h.nextAt, h.seconds + alertSeconds);
        } else if (h.phase == Phase.SEARCH) {
            h.searchAt = lever.clone();
            // The search is stretched to at least search[0] seconds from now and never shortened.
            h.searchUntil = Math.max(h.searchUntil, Bukkit.getCurrentTick() + 20 * search[0]);
        }
    }

    /** Decides which players may be hunted. */
    private Predicate<Player> mayHunt = p -> true;

    public void setMayHunt(Predicate<Player> p) { mayHunt = p == null ? q -> true : p; }

    /** The player the Hound is hitting right now, if any. */
    private static UUID hitting;

    public static boolean hitting(UUID victim) { return victim != null && victim.equals(hitting); }

    /**
     * A random standing spot in a ring around the player that the player's eyes
     * cannot see.
     */
    public static Location hidden(Player p, double rMin, double rMax, int tries) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        World w = p.getWorld();
        Location eye = p.getEyeLocation();
        for (int i = 0; i < tries; i++) {
            double a = r.nextDouble() * Math.PI * 2.0;
            double d = rMin + r.nextDouble() * (rMax - rMin);
            int x = (int) Math.floor(eye.getX() + Math.cos(a) * d);
            int z = (int) Math.floor(eye.getZ() + Math.sin(a) * d);
            // Unloaded chunks are skipped rather than read.
            if (!w.isChunkLoaded(x >> 4, z >> 4)) continue;
            Location spot = ground(w, x, p.getLocation().getBlockY(), z);
            // a player under a roof is not reached from the top of it
            if (spot == null || spot.getBlockY() > p.getLocation().getBlockY() + 2
                    && p.getLocation().getBlock().getLightFromSky() == 0) continue;
            // The ray aims 1.6 blocks above the spot, at the head of a standing body. A block hit
            // means the player cannot see the spot, which is what is wanted.
            Vector toward = spot.clone().add(0, 1.6, 0).toVector().subtract(eye.toVector());
            double dist = toward.length();
            if (w.rayTraceBlocks(eye, toward.normalize(), dist, FluidCollisionMode.NEVER, true) != null) {
                return spot;
            }
        }
        return null;
    }

    private static Location ground(World w, int x, int hint, int z) {
        Location floor = FearPlaces.standing(w, x, hint, z);
        if (floor != null) return floor;
        // Fall back to the top block, if near the given height and open to the sky.
        int top = w.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
        // The standing y is top + 1, so the top block must lie within 12 blocks of the hint
        // height. The spot needs a solid block, two air blocks above it and sky light at the feet.
        if (Math.abs(top + 1 - hint) > 12) return null;
        if (!w.getBlockAt(x, top, z).getType().isSolid()) return null;
        if (!w.getBlockAt(x, top + 1, z).getType().isAir()
                || !w.getBlockAt(x, top + 2, z).getType().isAir()) return null;
        if (w.getBlockAt(x, top + 1, z).getLightFromSky() == 0) return null;
        return new Location(w, x + 0.5, top + 1, z + 0.5);
    }

    private void hint(Player p) {
        PersistentDataContainer pdc = p.getPersistentDataContainer();
        if (pdc.has(HINT, PersistentDataType.BYTE)) return;
        pdc.set(HINT, PersistentDataType.BYTE, (byte) 1);
        core.getNotices().notice(p, Lang.c(p, "segugio.hint"));
    }

    /** At most this many pathfinds per tick, shared by every Hound. */
    private static final int PATHS_PER_TICK = 3;

    private void tick() {
        long t0 = core.getTimers().start();
        int now = Bukkit.getCurrentTick();
        // The loop runs over a snapshot of the entries, so changes to the map during the pass do
        // not disturb it.
        for (var e : new ArrayList<>(hunts.entrySet())) {
            Hunt h = e.getValue();
            if (h.phase == Phase.QUIET) continue;
            Player p = Bukkit.getPlayer(e.getKey());
            // A body that is not valid yet is tolerated for one STEP after the start, so a hunt is
            // not ended on the run right after spawning.
            if (p == null || !p.isOnline() || p.isDead() || h.body == null
                    || (!h.body.isValid() && now - h.started > STEP)
                    || p.getWorld() != h.body.getWorld()
                    // a body that fell out of the world ends the hunt
                    || h.body.getLocation().getY() < p.getWorld().getMinHeight() + 2) {
                if (p != null && p.isOnline() && !p.isDead()) {
                    core.getJavaPlugin().getLogger().info("backrooms: the Hound of "
                            + p.getName() + " is gone ("
                            + (h.body == null ? "no body" : !h.body.isValid() ? "body removed"
                            : p.getWorld() != h.body.getWorld() ? "other world"
                            : "fell at y " + h.body.getLocation().getBlockY()) + ")");
                }
                leave(e.getKey(), h, p, false);
                continue;
            }
            // maxSeconds counts from the first start, which turnTo() carries over. 120 seconds is
            // 2400 ticks.
            if (now - h.started > maxSeconds * 20) {
                leave(e.getKey(), h, p, true);
                continue;
            }
            // no conversion for the body
            if (h.body.isConverting()) h.body.setConversionTime(-1);

            Location bl = h.body.getLocation();
            double d = bl.distance(p.getLocation());
            boolean downed = p.getPersistentDataContainer().has(DOWNED, PersistentDataType.BYTE);

            // Retargeting runs at most every 20 ticks, but on every run while the owner is downed.
            // start() delays the first check by 100 ticks.
            if (h.phase != Phase.LEAVE && (downed || now >= h.retargetAt)) {
                h.retargetAt = now + 20;
                // a closer player on the same level takes over the hunt
                Player other = nearer(p, h, bl, d, downed);
                if (other != null) {
                    turnTo(h, p, other, now);
                    continue;
                }
                // a downed player with nobody else around: the Hound leaves
                if (downed) {
                    goAway(p, h, now);
                    continue;
                }
            }

            sounds(p, h, now, d);

            // Retargeting and sounds keep running during a stun. Only the torch check, catching
            // and movement wait.
            if (now < h.stunUntil) continue;

            // a torch beam held on the body stuns it
            if (core.getTorch().beamHits(p, bl.clone().add(0, 1.2, 0), 1.4, 14)) {
                h.torchTicks += STEP;
                if (h.torchTicks >= torchToStun) {
                    h.torchTicks = 0;
                    h.stunUntil = now + stunTicks;
                    h.body.getPathfinder().stopPathfinding();
                    // The stun marks the player as just seen, so the stun itself does not count
                    // toward losing him.
                    core.getHiding().seen(p);
                    h.lastSeenTick = now;
                    p.playSound(bl, Sound.ENTITY_RAVAGER_STUNNED, SoundCategory.HOSTILE, 1f, 0.6f);
                    continue;
                }
            } else {
                h.torchTicks = 0;
            }

            if (h.phase == Phase.LEAVE) {
                // walk to the target chosen when leaving began
                if (now >= h.leaveUntil || d > 40) {
                    leave(e.getKey(), h, p, true);
                } else {
                    path(h, h.leaveTo, now, Math.sqrt(nearSpeed / chaseSpeed));
                }
                continue;
            }

            Hiding hiding = core.getHiding();
            // NONE: in the open, HIDDEN: in a closet, SPOTTED: in a closet the Hound goes to open
            int state = hiding.state(p, h.body);

            // a closet that already saved the player, or one marked to check, is opened
            if (state == Hiding.HIDDEN) {
                Block saved = hiding.closetDoor(p);
                if (saved != null && d <= hearRadius
                        && (h.saved.contains(key(saved)) || key(saved) == h.checkCloset)) {
                    state = Hiding.SPOTTED;
                }
            }

            if (state == Hiding.SPOTTED) {
                Location front = hiding.doorFront(p);
                // after eight seconds at the door, close enough, it opens it anyway
                if (h.doorSince < 0) h.doorSince = now;
                // The door opens when the player is within 2.3 blocks, when the body stands within
                // 1.8 blocks of the door front horizontally, or after more than 160 ticks of
                // waiting within 6 blocks. A null front opens it at once, without moving the body.
                if (front == null || d <= 2.3 || flat(bl, front) <= 1.8
                        || (now - h.doorSince > 160 && d <= 6)) {
                    if (front != null) {
                        h.body.teleport(front.clone()
                                .setDirection(p.getLocation().toVector().subtract(front.toVector())));
                    }
                    hiding.eject(p);
                    caught(e.getKey(), h, p);
                    continue;
                }
                chase(h, true);
                path(h, front, now, 1.0);
                continue;
            }
            h.doorSince = -1;

            // && binds tighter than ||. A player within catchDistance is caught outright; one
            // above the body must also be in its line of sight.
            if (state == Hiding.NONE && (d <= catchDistance
                    || reachesUp((p.getX() - bl.getX()), (p.getY() - bl.getY()), (p.getZ() - bl.getZ()),
                            catchDistance, catchAbove) && h.body.hasLineOfSight(p))) {
                caught(e.getKey(), h, p);
                continue;
            }

            // A hidden or spotted player is never seen or heard as if in the open.
            boolean sees = state == Hiding.NONE && hiding.sees(h.body, p);
            if (sees) h.lastSeenTick = now;
            // a noisy player in the open gives away where he is
            boolean heard = state == Hiding.NONE && !sees && d <= hearRadius
                    && core.getStamina().noisy(p);

            // lingering near the player unseen for too long makes the Hound leave
            if (!sees && h.phase != Phase.CHASE && d <= threatRadius && (h.threat += STEP) >= h.threatAt) {
                goAway(p, h, now);
                continue;
            }

            switch (h.phase) {
                case NEAR -> {
                    if (state == Hiding.HIDDEN) {
                        search(h, h.zone != null ? h.zone : bl, now);
                        continue;
                    }
                    if (sees) {
                        spotted(p, h);
                        continue;
                    }
                    if (heard) {
                        // A noise pulls the zone onto the player, at the smallest radius, for 200
                        // ticks.
                        h.zone = p.getLocation();
                        h.zoneRadius = zoneMin;
                        h.zoneUntil = now + 200;
                    } else if (h.zone == null || flat(bl, h.zone) < 3 || now >= h.zoneUntil || h.unreachable && now >= h.nextPath) {
                        newZone(p, h, now);
                    }
                    // With the default speeds 3 and 5 this is sqrt(0.6), about 0.77. loadConfig
                    // keeps nearSpeed at or below chaseSpeed, so the factor never exceeds 1.
                    path(h, h.zone, now, Math.sqrt(nearSpeed / chaseSpeed));
                    unstick(p, h, now, d, false);
                }
                case CHASE -> {
                    if (state == Hiding.HIDDEN || now - h.lastSeenTick > loseTicks) {
                        // lost: search around where the player was last seen, and
                        // maybe mark his closet for a look
                        Location last = hiding.lastSeen(p);
                        Block door = state == Hiding.HIDDEN ? hiding.closetDoor(p) : null;
                        // loseTicks defaults to 60, three seconds without sight. The 100 is 10
                        // squared: the closet is marked only if its door is within 10 blocks of
                        // where the player was last seen, and only after at least closetSaves
                        // escapes in closets.
                        if (door != null && h.saves >= closetSaves && last != null
                                && door.getLocation().distanceSquared(last) < 100
                                && ThreadLocalRandom.current().nextDouble() < closetCheckChance) {
                            h.checkCloset = key(door);
                        }
                        search(h, last != null ? last : bl, now);
                        core.getJavaPlugin().getLogger().info("backrooms: the Hound lost " + p.getName());
                    } else {
                        path(h, p.getLocation(), now, 1.0);
                        if (!sees) unstick(p, h, now, d, false);
                    }
                }
                case SEARCH -> {
                    if (sees) {
                        spotted(p, h);
                    } else if (heard && h.heard == null) {
                        h.heard = p.getLocation();
                        h.searchUntil = Math.max(h.searchUntil, now + 20 * search[0]);
                    } else if (now >= h.searchUntil) {
                        leave(e.getKey(), h, p, true);
                    } else if (now >= h.nextPath) {
                        h.nextPath = now + 60;
                        ThreadLocalRandom r = ThreadLocalRandom.current();
                        // wander around the last heard point, or the search spot
                        Location base = h.heard != null ? h.heard : h.searchAt;
                        h.heard = null;
                        h.searchAt = base;
                        // nextInt(-5, 6) gives -5 to 5, an 11 by 11 square around the base. An
                        // unloaded chunk or no standing spot sends the body to the base itself.
                        int tx = base.getBlockX() + r.nextInt(-5, 6);
                        int tz = base.getBlockZ() + r.nextInt(-5, 6);
                        Location loose = base.isWorldLoaded()
                                && base.getWorld().isChunkLoaded(tx >> 4, tz >> 4)
                                ? FearPlaces.standing(base.getWorld(), tx, base.getBlockY(), tz) : null;
                        h.pathTo = null;
                        // This move goes straight to the pathfinder at speed 0.6, outside the
                        // per-tick budget. pathTo is cleared so a later path() call does not keep
                        // a stale target.
                        h.body.getPathfinder().moveTo(loose != null ? loose : base, 0.6);
                    }
                }
                default -> { /* QUIET/LEAVE did not come here */ }
            }
        }
        // The task stops itself once every hunt is quiet, and start() schedules it again.
        if (hunts.values().stream().noneMatch(h -> h.phase != Phase.QUIET) && task != null) {
            task.cancel();
            task = null;
        }
        core.getTimers().stop("segugio", t0);
    }

    /* ---- the Hound changes its quarry ---------------------------------------------- */

    /**
     * The nearest other player within 24 blocks in survival or adventure whose own
     * hunt on the same level is quiet and who is free for a hunt, or null. Unless the
     * owner is downed, he must be at least five blocks closer than the owner, and
     * seen by the Hound beyond 16 blocks.
     */
    private Player nearer(Player owner, Hunt h, Location bl, double d, boolean downed) {
        Player best = null;
        double bd = Double.MAX_VALUE;
        for (Player r : owner.getWorld().getPlayers()) {
            if (r == owner || r.isDead() || !r.isOnline()) continue;
            GameMode gm = r.getGameMode();
            if (gm != GameMode.SURVIVAL && gm != GameMode.ADVENTURE) continue;
            double rd = bl.distance(r.getLocation());
            if (rd >= bd || rd > 24) continue;
            // Unless the owner is downed, a candidate must be at least 5 blocks nearer than the
            // owner, and beyond 16 blocks the Hound must see him. bd skips anyone no nearer than
            // the best so far.
            if (!downed && (rd + 5 > d || rd > 16 && !core.getHiding().sees(h.body, r))) continue;
            Hunt rh = hunts.get(r.getUniqueId());
            if (rh == null || rh.phase != Phase.QUIET || h.level == null || !h.level.equals(rh.level)
                    || r.getPersistentDataContainer().has(DOWNED, PersistentDataType.BYTE)
                    || core.getHiding().closetDoor(r) != null
                    || (core.getOmbra() != null && core.getOmbra().active(r))
                    || (core.getSmiler() != null && core.getSmiler().active(r))
                    || core.getDirector().held(r) || core.getEntitySpawner().hunted(r)
                    || (core.getLoop() != null && core.getLoop().in(r))) continue;
            bd = rd;
            best = r;
        }
        return best;
    }

    /** Hands the body over from one player's hunt to another's. */
    private void turnTo(Hunt from, Player p, Player other, int now) {
        // other always has a hunt here, since nearer() only returns players whose hunt exists.
        Hunt to = hunts.get(other.getUniqueId());
        to.body = from.body;
        // started and stunUntil carry over, so the maximum length and a running stun still count.
        // lastSeenTick far in the past leaves the new quarry unseen until a real sighting.
        to.started = from.started;
        to.stunUntil = from.stunUntil;
        to.lastSeenTick = -1_000_000;
        to.nextPath = 0;
        to.pathTo = null;
        to.stuckCheck = now + 100;
        to.stuckDist = Double.MAX_VALUE;
        to.unreachable = false;
        to.doorSince = -1;
        to.heard = null;
        to.threat = 0;
        to.threatAt = between(threatSeconds) * 20;
        to.checkCloset = 0;
        to.retargetAt = now + 20;
        to.zone = other.getLocation();
        to.zoneRadius = zoneMin;
        to.zoneUntil = now + 200;
        to.phase = Phase.NEAR;
        from.body = null;
        from.phase = Phase.QUIET;
        from.zone = null;
        from.checkCloset = 0;
        from.doorSince = -1;
        from.heard = null;
        // The old owner goes back to quiet, with a fresh wait before his next hunt.
        from.nextAt = from.seconds + between(between);
        core.getDirector().release(p);
        core.getDirector().silence(other, maxSeconds + 30);
        hint(other);
        chase(to, false);
        core.getJavaPlugin().getLogger().info("backrooms: the Hound turns from " + p.getName()
                + " to " + other.getName());
        if (core.getHiding().sees(to.body, other)) {
            spotted(other, to);
        }
    }

    /** Dresses the body: the skull head and black leather. */
    private static void dress(Zombie z, ItemStack head) {
        EntityEquipment eq = z.getEquipment();
        eq.clear();
        eq.setHelmet(head);
        eq.setChestplate(black(Material.LEATHER_CHESTPLATE));
        eq.setLeggings(black(Material.LEATHER_LEGGINGS));
        eq.setBoots(black(Material.LEATHER_BOOTS));
        eq.setHelmetDropChance(0f); eq.setChestplateDropChance(0f);
        eq.setLeggingsDropChance(0f); eq.setBootsDropChance(0f);
    }

    private static ItemStack black(Material m) {
        ItemStack it = new ItemStack(m);
        it.editMeta(LeatherArmorMeta.class, am -> am.setColor(Color.fromRGB(0x10, 0x10, 0x12)));
        return it;
    }

    /* ---- starting a hunt ------------------------------------------------------------ */

    private boolean start(Player p, Hunt h) {
        if (!mayHunt.test(p)) return false;
        if (p.getPersistentDataContainer().has(DOWNED, PersistentDataType.BYTE)) return false;
        // not while another threat has the player
        if ((core.getOmbra() != null && core.getOmbra().active(p))
                || (core.getSmiler() != null && core.getSmiler().active(p))
                || core.getDirector().held(p) || core.getEntitySpawner().hunted(p)) return false;
        if (core.getLoop() != null && core.getLoop().in(p)) return false;
        // one Hound per group of players
        for (var o : hunts.entrySet()) {
            // A live body of another hunt, in the same world and within groupRadius, blocks the
            // start. With group_radius 0 nothing blocks it.
            Hunt oh = o.getValue();
            if (oh != h && oh.body != null && oh.body.isValid()
                    && oh.body.getWorld() == p.getWorld()
                    && oh.body.getLocation().distanceSquared(p.getLocation()) < groupRadius * groupRadius) {
                return false;
            }
        }
        // The order is an unseen ring spot first, then a spot behind the player at spawnMax, then
        // at spawnMin.
        Location spawn = hidden(p, spawnMin, spawnMax, 24);
        if (spawn == null) spawn = FearPlaces.behind(p, spawnMax);
        if (spawn == null) spawn = FearPlaces.behind(p, spawnMin);
        if (spawn == null) return false;

        Zombie z = spawn.getWorld().spawn(spawn, Zombie.class, e -> {
            e.setAdult();
            e.setSilent(true);
            e.setInvulnerable(true);     // only the torch stops it
            e.setPersistent(false);
            e.setRemoveWhenFarAway(false);
            e.setShouldBurnInDay(false);
            e.setCanPickupItems(false);
            e.setCollidable(false);
            // Each body wears its own copy of the head built at boot.
            dress(e, head.clone());
            AttributeInstance speed = e.getAttribute(Attribute.MOVEMENT_SPEED);
            if (speed != null) speed.setBaseValue(Ombra.speedAttribute(chaseSpeed));
            AttributeInstance follow = e.getAttribute(Attribute.FOLLOW_RANGE);
            if (follow != null) follow.setBaseValue(pathRange);
            AttributeInstance kb = e.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
            if (kb != null) kb.setBaseValue(1.0);
            e.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, -1, 0, false, false, false));
        });
        // no vanilla goals: the movement is driven from tick()
        Bukkit.getMobGoals().removeAllGoals(z);
        EntitySpawner.tagEntity(z, "segugio");

        h.body = z;
        h.phase = Phase.NEAR;
        h.started = Bukkit.getCurrentTick();
        h.lastSeenTick = -1_000_000;
        h.nextPath = 0;
        h.pathTo = null;
        h.stuckCheck = h.started + 100;
        h.stuckDist = Double.MAX_VALUE;
        // Retargeting and stuck checks both wait 100 ticks after the start.
        h.retargetAt = h.started + 100;
        h.zone = null;
        h.threat = 0;
        h.threatAt = between(threatSeconds) * 20;
        h.checkCloset = 0;
        newZone(p, h, h.started);

        p.playSound(spawn, Sound.ENTITY_WARDEN_SNIFF, SoundCategory.HOSTILE, 2.0f, 0.6f);
        hint(p);
        core.getDirector().silence(p, maxSeconds + 30);
        // A single task runs every STEP ticks for all hunts.
        if (task == null) {
            task = Bukkit.getScheduler().runTaskTimer(core.getJavaPlugin(), this::tick, STEP, STEP);
        }
        core.getJavaPlugin().getLogger().info(String.format(Locale.ROOT,
                "backrooms: the Hound hunts %s (%.0f blocks away)",
                p.getName(), spawn.distance(p.getLocation())));
        return true;
    }

    /**
     * A spot on the ground in a ring around the player to wander to; the ring
     * shrinks each time.
     */
    private void newZone(Player p, Hunt h, int now) {
        // The first ring radius is drawn from zoneStart, and later ones shrink by zoneShrink down
        // to zoneMin. With the defaults, 16 becomes 11.2, 7.84, 5.49, then 4.0.
        h.zoneRadius = h.zone == null
                ? zoneStart[0] + ThreadLocalRandom.current().nextDouble() * (zoneStart[1] - zoneStart[0])
                : Math.max(zoneMin, h.zoneRadius * zoneShrink);
        h.zoneUntil = now + 240; // 12s per ring
        Location pp = p.getLocation();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // There are eight tries on the ring. If none finds ground, the zone is the player's own
        // spot.
        for (int i = 0; i < 8; i++) {
            double a = r.nextDouble() * Math.PI * 2.0;
            int x = (int) Math.floor(pp.getX() + Math.cos(a) * h.zoneRadius);
            int z = (int) Math.floor(pp.getZ() + Math.sin(a) * h.zoneRadius);
            Location g = ground(p.getWorld(), x, pp.getBlockY(), z);
            if (g != null) {
                h.zone = g;
                return;
            }
        }
        h.zone = pp.clone();
    }

    /** Sends the Hound away from the player to a hidden spot, or 20 blocks further out. */
    private void goAway(Player p, Hunt h, int now) {
        h.phase = Phase.LEAVE;
        chase(h, false);
        Vector back = h.body.getLocation().toVector().subtract(p.getLocation().toVector()).setY(0);
        // A body standing on the player would give a zero vector, which cannot be normalized, so
        // +x is used instead.
        if (back.lengthSquared() < 1.0e-6) back = new Vector(1, 0, 0);
        Location to = Gaze.hidden(p, 28, 40, back, 50, 16);
        // Without a hidden spot, the target is 20 blocks further out along the same line.
        h.leaveTo = to != null ? to : h.body.getLocation().add(back.normalize().multiply(20));
        h.leaveUntil = now + 120; // 6s to walk away
        h.pathTo = null;
        h.nextPath = 0;
        core.getJavaPlugin().getLogger().info("backrooms: the Hound leaves " + p.getName() + " (threat)");
    }

    /** The Hound sees the player: the chase begins. */
    private void spotted(Player p, Hunt h) {
        h.lastSeenTick = Bukkit.getCurrentTick();
        core.getHiding().seen(p);
        boolean wasNear = h.phase == Phase.NEAR;
        h.phase = Phase.CHASE;
        chase(h, true);
        h.nextPath = 0;
        p.playSound(h.body.getLocation(), Sound.ENTITY_RAVAGER_ROAR, SoundCategory.HOSTILE, 2.0f,
                wasNear ? 0.5f : 0.7f);
        if (wasNear) {
            core.getVisor().statica(p, 12);
            p.playSound(p.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, SoundCategory.HOSTILE, 1.0f, 1.3f);
        }
        core.getJavaPlugin().getLogger().info("backrooms: the Hound saw " + p.getName());
    }

    private void search(Hunt h, Location at, int now) {
        h.phase = Phase.SEARCH;
        chase(h, false);
        h.searchAt = at.clone();
        h.searchUntil = now + 20 * between(search);
        h.nextPath = now; // the search picks its first spot at once
    }

    private static void chase(Hunt h, boolean on) {
        h.body.setAggressive(on);
    }

    /* ---- voice ---------------------------------------------------------------------- */

    private static void sounds(Player p, Hunt h, int now, double d) {
        if (now < h.nextSound) return;
        Location bl = h.body.getLocation();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        switch (h.phase) {
            case NEAR, SEARCH, LEAVE -> {
                // slow: a sniff now and then, heavy steps
                h.nextSound = now + 20 + r.nextInt(20);
                if (r.nextInt(3) == 0) {
                    p.playSound(bl, Sound.ENTITY_WARDEN_SNIFF, SoundCategory.HOSTILE, 2f, 0.7f);
                } else {
                    p.playSound(bl, Sound.ENTITY_RAVAGER_STEP, SoundCategory.HOSTILE, 1.6f, 0.5f);
                }
            }
            default -> {
                h.nextSound = now + 6;
                p.playSound(bl, Sound.ENTITY_RAVAGER_STEP, SoundCategory.HOSTILE, 1.8f, 0.7f);
            }
        }
        // 30 is a multiple of STEP, so exactly one run in fifteen falls in this window. That gives
        // a heartbeat every 1.5 seconds within 10 blocks.
        if (d < 10 && now % 30 < STEP) {
            p.playSound(p.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, SoundCategory.HOSTILE, 0.9f, 1.0f);
        }
    }

    /* ---- being stuck ---------------------------------------------------------------- */

    /**
     * Every five seconds: a Hound that cannot reach the player (or, when asked, has
     * not got closer) is teleported to a hidden spot near him, up to three tries.
     */
    private void unstick(Player p, Hunt h, int now, double d, boolean checkProgress) {
        if (now < h.stuckCheck) return;
        boolean stuck = h.unreachable || (checkProgress && d > h.stuckDist - 1.5);
        // no pathfind left this tick: check again next tick
        if (stuck && !pathBudget(now)) {
            // A stuck Hound with no pathfind slot left retries on the next tick instead of waiting
            // another 100.
            h.stuckCheck = now + 1;
            return;
        }
        h.stuckCheck = now + 100;
        h.stuckDist = d;
        if (!stuck) return;
        Location relocation = null;
        boolean reaches = false;
        // The first try already holds the slot taken above; each later one asks for another. Rings
        // grow from 8 to 16 blocks to 10 to 24 blocks, and the fallback spot behind the player
        // moves from 10 to 14 to 18 blocks. The body stays at the last spot tried.
        for (int i = 0; i < 3 && !reaches && (i == 0 || pathBudget(now)); i++) {
            Location to = hidden(p, i == 0 ? 8 : 10, i == 0 ? 16 : 24, 24);
            if (to == null) to = FearPlaces.behind(p, 10 + 4 * i);
            if (to == null) continue;
            h.body.teleport(to);
            relocation = to;
            var result = h.body.getPathfinder().findPath(p.getLocation());
            Location end = result == null ? null : result.getFinalPoint();
            // 6.25 is 2.5 squared, as in path().
            reaches = end != null && end.distanceSquared(p.getLocation()) <= 6.25;
        }
        if (relocation == null) return;
        core.getJavaPlugin().getLogger().info(String.format(Locale.ROOT,
                "backrooms: the Hound was stuck %.0f blocks from %s: out again %.0f away%s",
                d, p.getName(), relocation.distance(p.getLocation()),
                reaches ? "" : " (no way to him yet)"));
        h.unreachable = !reaches;
        h.pathTo = null;
        h.nextPath = 0;
        h.stuckDist = Double.MAX_VALUE;
    }

    private static int pathTick = -1;
    private static int pathsThisTick;

    /** Per-tick pathfinding budget shared by every Segugio. */
    static boolean pathBudget(int now) {
        // The counter starts over on the first call of each new tick. The fields are static, so
        // every Segugio instance draws from the same three paths per tick.
        if (now != pathTick) {
            pathTick = now;
            pathsThisTick = 0;
        }
        // Every call is counted, granted or not. The first three calls in a tick return true and
        // the rest return false until the tick number changes.
        return pathsThisTick++ < PATHS_PER_TICK;
    }

    /** Recompute only if the target has moved meaningfully or the path ran out: pathfinding is expensive. */
    private static void path(Hunt h, Location to, int now, double speed) {
        if (now < h.nextPath) return;
        // 2.25 is 1.5 squared. A target that moved less than 1.5 blocks keeps the current path, as
        // long as the pathfinder still has one.
        boolean keep = h.pathTo != null && h.pathTo.getWorld() == to.getWorld()
                && h.pathTo.distanceSquared(to) <= 2.25
                && h.body.getPathfinder().hasPath();
        if (keep) return;
        // No budget: this Hound tries again next tick.
        if (!pathBudget(now)) return;
        // This is set only once a budget slot was granted, so a Hound that was refused asks again
        // on the next run.
        h.nextPath = now + 10; // at most one new path every 0.5s
        h.pathTo = to.clone();
        Pathfinder pf = h.body.getPathfinder();
        Pathfinder.PathResult result = pf.findPath(to);
        Location end = result == null ? null : result.getFinalPoint();
        // 6.25 is 2.5 squared. A path ending more than 2.5 blocks short of the target marks it
        // unreachable. NEAR then picks a new zone and unstick() relocates the body.
        h.unreachable = end == null || end.distanceSquared(to) > 6.25;
        if (result != null) pf.moveTo(result, speed);
    }

    /* ---- the bite ------------------------------------------------------------------- */

    /** The Hound caught its player: damage, darkness, and the hunt ends. */
    private void caught(UUID id, Hunt h, Player p) {
        Vector kept = p.getVelocity();
        // hitting names the victim only while damage() runs, so code handling that damage can tell
        // it came from the Hound. The finally block clears it even if damage() throws.
        hitting = p.getUniqueId();
        try { p.damage(damage); } finally { hitting = null; }
        // Restoring the velocity read before the hit cancels the knockback.
        p.setVelocity(kept); // no knockback
        Director.darkness(p, darknessSeconds);
        core.getVisor().statica(p, 20);
        p.playSound(p.getLocation(), Sound.ENTITY_WARDEN_ROAR, SoundCategory.HOSTILE, 1.0f, 0.8f);
        core.getJavaPlugin().getLogger().info("backrooms: the Hound caught " + p.getName());

        // some levels also drag the surviving player back toward the spawn
        String level = core.getApi().levelOf(p.getWorld());
        // The distance is read before leave(), and leave() is called with escaped false, so the
        // closet is not remembered. The drag runs only if the player survived the hit.
        int back = level == null ? 0 : dragBack.getOrDefault(level, 0);
        leave(id, h, p, false);
        if (p.isDead()) core.getDirector().silence(p, 20);
        if (back > 0 && !p.isDead()) dragBack(p, back);
    }

    /**
     * Moves the player the given number of blocks toward the world spawn, onto dry
     * ground; if there is none there, further spots along the line are tried.
     */
    private void dragBack(Player p, int blocks) {
        Location spawn = p.getWorld().getSpawnLocation();
        double[] reached = dragTarget(p.getX(), p.getZ(),
                spawn.getX(), spawn.getZ(), blocks);
        Vector sx = new Vector(reached[0] - p.getX(), 0, reached[1] - p.getZ());
        Vector step = sx.lengthSquared() < 1.0e-6 ? new Vector()
                : sx.normalize().multiply(16);
        dragTry(p, blocks, p.getWorld(), reached[0], reached[1], step, 0);
    }

    private void dragTry(Player p, int blocks, World w, double tx, double tz, Vector step, int n) {
        if (n >= 6) {
            core.getJavaPlugin().getLogger().warning("backrooms: no dry ground to drag "
                    + p.getName() + " back to");
            return;
        }
        int bx = (int) Math.floor(tx), bz = (int) Math.floor(tz);
        // The chunk loads without blocking. By the time the callback runs, the player may have
        // left, died or changed world, so those are checked again.
        w.getChunkAtAsync(bx >> 4, bz >> 4).whenComplete((chunk, err) -> {
            if (err != null || chunk == null || !p.isOnline() || p.isDead()
                    || p.getWorld() != w) return;
            Location to = dry(chunk, bx & 15, bz & 15, p.getLocation().getBlockY());
            if (to == null) {
                // no dry ground here: try further along the line, alternating sides
                double b = (n % 2 == 0 ? 1 : -1) * (n / 2 + 1);
                // b runs 1, -1, 2, -2, 3, -3 for n = 0 to 5, in 16-block steps. Each shift is
                // added to the point just tried, not to the first one. A zero step, when the
                // player already stood on the target, retries the same point.
                dragTry(p, blocks, w, tx + step.getX() * b, tz + step.getZ() * b, step, n + 1);
                return;
            }
            to.setYaw(p.getLocation().getYaw());
            to.setPitch(p.getLocation().getPitch());
            p.teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
            Notices.say(p, Lang.c(p, "segugio.dragged", "n", blocks));
            core.getJavaPlugin().getLogger().info(String.format(Locale.ROOT,
                    "backrooms: the Hound dragged %s back to %d %d %d",
                    p.getName(), to.getBlockX(), to.getBlockY(), to.getBlockZ()));
        });
    }

    /**
     * Packs a block position into one long: x shifted left 38 bits, z shifted left 12, and the low
     * 12 bits of y, joined with XOR. Block (1, 64, 2) gives 274877906944 ^ 8192 ^ 64 =
     * 274877915200.
     */
    private static long key(Block b) {
        return ((long) b.getX() << 38) ^ ((long) b.getZ() << 12) ^ (b.getY() & 0xFFF);
    }

    static double flat(Location a, Location b) {
        return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
    }

    /**
     * Dry ground nearest the given chunk position, near the player's height: a solid block with two
     * air blocks above it.
     */
    private static Location dry(Chunk c, int lx, int lz, int hint) {
        World w = c.getWorld();
        Location best = null;
        int bd = Integer.MAX_VALUE;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                // This is the squared distance in chunk columns to the target column. Columns no
                // nearer than the best so far are skipped before any block is read. Target (3, 5)
                // to column (4, 7) is 1 + 4 = 5.
                int d = (dx - lx) * (dx - lx) + (dz - lz) * (dz - lz);
                if (d >= bd) continue;
                int x = (c.getX() << 4) + dx, z = (c.getZ() << 4) + dz;
                // the floor near the player's height: under a ceiling the top block is the roof
                Location floor = FearPlaces.standing(w, x, hint, z);
                if (floor == null) continue;
                // The block under the returned spot must be solid, with two air blocks above it.
                int y = floor.getBlockY() - 1;
                if (!w.getBlockAt(x, y, z).getType().isSolid()) continue;
                if (!w.getBlockAt(x, y + 1, z).getType().isAir()) continue;
                if (!w.getBlockAt(x, y + 2, z).getType().isAir()) continue;
                bd = d;
                best = new Location(w, x + 0.5, y + 1, z + 0.5);
            }
        }
        return best;
    }

    public void forget(UUID id) {
        Hunt h = hunts.remove(id);
        // The body is removed as well, so it does not outlive its player's hunt.
        if (h != null && h.body != null) h.body.remove();
    }

    /** The point {@code blocks} along the line toward the spawn, or the spawn itself when it is nearer. */
    public static double[] dragTarget(double px, double pz, double spx, double spz, double blocks) {
        // From (0, 0) toward a spawn at (300, 400) with 150 blocks, the distance is 500, so the
        // point is (90, 120). With 600 blocks, the spawn itself is returned.
        double vx = spx - px, vz = spz - pz;
        double len = Math.sqrt(vx * vx + vz * vz);
        if (len <= blocks || len < 1e-6) return new double[]{spx, spz};
        return new double[]{px + vx / len * blocks, pz + vz / len * blocks};
    }

    private void leave(UUID id, Hunt h, Player p, boolean escaped) {
        // a closet the player got away in is remembered
        if (escaped && p != null && p.isOnline()) {
            Block door = core.getHiding().closetDoor(p);
            if (door != null) {
                h.saved.add(key(door));
                h.saves++;
            }
        }
        h.zone = null;
        h.checkCloset = 0;
        if (h.body != null) {
            if (escaped && p != null && p.isOnline() && h.body.isValid()) {
                p.playSound(h.body.getLocation(), Sound.ENTITY_WARDEN_DIG, SoundCategory.HOSTILE, 1.2f, 0.7f);
            }
            h.body.remove();
        }
        h.body = null;
        h.phase = Phase.QUIET;
        h.doorSince = -1;
        h.heard = null;
        // The next hunt waits a fresh between_seconds, counted on the second clock.
        h.nextAt = h.seconds + between(between);
        if (p != null && p.isOnline()) {
            if (escaped) core.getJavaPlugin().getLogger().info("backrooms: " + p.getName() + " got away from the Hound");
            core.getDirector().release(p);
        }
    }

    public void stop() {
        for (Hunt h : hunts.values()) if (h.body != null) h.body.remove();
        hunts.clear();
        if (task != null) task.cancel();
        task = null;
    }
}
