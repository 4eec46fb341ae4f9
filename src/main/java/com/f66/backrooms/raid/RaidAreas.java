package com.f66.backrooms.raid;

import com.f66.backrooms.fear.FearPlaces;
import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.level.LevelRegistry;
import com.f66.backrooms.level.SpawnFinder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Prepares raid areas one after another: spawn points, doors, hint signs and the key room.
 * The work is split into chunk jobs, a few of them run per tick.
 */
final class RaidAreas {

    /** Per-world counter: the index of the next area to prepare. */
    static final NamespacedKey NEXT = NamespacedKey.fromString("backrooms:raid_next_area");

    /** Tag on chests placed by the raid. */
    static final NamespacedKey CHEST = NamespacedKey.fromString("backrooms:raid_chest");

    /** Horizontal directions checked for open space and walls. */
    static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    /** Chunk-local columns tried for signs, chests and doors, nearest to the chunk centre first. */
    static final int[][] OFFSETS = offsets();

    /** One step of the preparation: load this chunk, then run the action on it. */
    private record Job(int cx, int cz, Consumer<Chunk> then) {}

    private final JavaPlugin plugin;
    private final LevelRegistry levels;
    private final Raid raid;

    /** The next area per level, fully built. */
    private final Map<String, RaidArea> ready = new HashMap<>();

    /** Levels whose next area position is being checked. */
    private final Set<String> probing = new HashSet<>();

    /** The area being built per level, one at a time. */
    private final Map<String, RaidArea> preparing = new HashMap<>();

    /** The steps still to be done for each area being built. */
    private final Map<RaidArea, Deque<Job>> jobs = new HashMap<>();

    /** All live areas by level and index. */
    private final Map<String, Map<Integer, RaidArea>> live = new HashMap<>();

    RaidAreas(JavaPlugin plugin, LevelRegistry levels, Raid raid) {
        this.plugin = plugin;
        this.levels = levels;
        this.raid = raid;
    }

    RaidArea take(String levelId) {
        RaidArea a = ready.remove(levelId);
        if (a == null) return null;
        // A ready area is dropped if its world was replaced or is regenerating, since its blocks
        // are no longer there.
        if (a.world != levels.getWorld(levelId) || levels.isRegeneratingNow(levelId)) {
            forget(a);
            return null;
        }
        return a;
    }

    boolean isReady(String levelId) {
        RaidArea a = ready.get(levelId);
        return a != null && a.world == levels.getWorld(levelId)
                && !levels.isRegeneratingNow(levelId);
    }

    /** The area in which this point lies, or {@code null}. */
    RaidArea at(String levelId, int x, int z) {
        Map<Integer, RaidArea> m = live.get(levelId);
        if (m == null || m.isEmpty()) return null;
        // A negative index means the point lies outside the area grid.
        int index = RaidRules.areaOf(x, z, raid.areaSpacing, raid.areasPerRow);
        return index < 0 ? null : m.get(index);
    }

    void forget(RaidArea a) {
        Map<Integer, RaidArea> m = live.get(a.level);
        if (m != null) m.remove(a.index);
        jobs.remove(a);
        // Identity checks, so a newer area of the same level that has replaced this one is left
        // alone.
        if (preparing.get(a.level) == a) preparing.remove(a.level);
        if (ready.get(a.level) == a) ready.remove(a.level);
    }

    /** The world is gone, and with it the areas in it. */
    void levelGone(String levelId) {
        // Clearing the full mark lets building start again in the new world from whatever the
        // counter says.
        full.remove(levelId);
        Map<Integer, RaidArea> m = live.remove(levelId);
        if (m != null) for (RaidArea a : m.values()) jobs.remove(a);
        ready.remove(levelId);
        preparing.remove(levelId);
    }

    /** Levels where no more areas are built: the area counter ran out. */
    private final Set<String> full = new HashSet<>();

    /** Runs the preparation steps. */
    void tick() {
        for (String id : raid.levelIds()) {
            World w = levels.getWorld(id);
            if (w == null || levels.isRegeneratingNow(id)) continue;
            if (full.contains(id)) continue;
            RaidArea a = preparing.get(id);
            if (a == null) {
                if (!ready.containsKey(id) && !probing.contains(id)) probe(id, w);
            } else {
                work(a);
            }
        }
    }

    /**
     * We start the next area only if its chunk has not been generated yet. After crashes the counter
     * may lag behind, then the already used area is skipped.
     */
    private void probe(String levelId, World w) {
        int n = w.getPersistentDataContainer().getOrDefault(NEXT, PersistentDataType.INTEGER, 0);
        int[] c = RaidRules.areaCenter(n, raid.areaSpacing, raid.areasPerRow);
        // Marked before the async call so that tick does not start a second probe for the same
        // level while this one is waiting.
        probing.add(levelId);
        // With generate set to false the result is null when the chunk has never been generated,
        // so null means the area is unused.
        w.getChunkAtAsync(c[0] >> 4, c[1] >> 4, false).whenComplete((chunk, err) -> {
            probing.remove(levelId);
            // The world may have been replaced or be regenerating by the time the chunk lookup
            // completes.
            if (levels.getWorld(levelId) != w || levels.isRegeneratingNow(levelId)) return;
            if (preparing.containsKey(levelId) || ready.containsKey(levelId)) return;
            if (w.getPersistentDataContainer().getOrDefault(NEXT, PersistentDataType.INTEGER, 0) != n)
                return; // the counter moved meanwhile
            if (chunk != null) { // the chunk already exists
                // Only the counter moves here; a later tick probes area n + 1.
                w.getPersistentDataContainer().set(NEXT, PersistentDataType.INTEGER, n + 1);
                plugin.getLogger().info("backrooms: raid " + levelId + ": area #" + n + " already used (a crash?): skipped");
                return;
            }
            start(levelId, w);
        });
    }

    /** We calculate the parameters of a new area and start building. */
    private RaidArea start(String levelId, World w) {
        int n = w.getPersistentDataContainer().getOrDefault(NEXT, PersistentDataType.INTEGER, 0);
        if (n >= raid.areasBeforeRegen) {
            // past the limit: ask for a regeneration, again every fifth area
            if (n == raid.areasBeforeRegen || n % 5 == 0) {
                levels.regenerateWhenEmpty(levelId);
                plugin.getLogger().info("backrooms: raid " + levelId + ": " + n
                        + " areas used, the world is regenerated as soon as it is empty");
            }
            // The counter is not advanced here and only levelGone clears the full mark, so
            // building on this level stays stopped until the world is gone.
            if (n >= raid.areasBeforeRegen * 2) { // still not regenerated: stop building here
                full.add(levelId);
                return null;
            }
        }
        // The counter is advanced before any block is placed, so after a crash probe finds this
        // area's chunk already generated and skips it instead of building over it.
        w.getPersistentDataContainer().set(NEXT, PersistentDataType.INTEGER, n + 1);
        int[] c = RaidRules.areaCenter(n, raid.areaSpacing, raid.areasPerRow);
        int baseY = w.getSpawnLocation().getBlockY();
        RaidArea a = new RaidArea(levelId, w, n, c[0], c[1], baseY, 7);
        w.setPVP(true);
        // PvP on, items drop on death
        w.setGameRule(GameRules.KEEP_INVENTORY, false);
        preparing.put(levelId, a);
        // Registered as live before it is built, so at() already finds it while preparing.
        live.computeIfAbsent(levelId, k -> new HashMap<>()).put(n, a);

        Deque<Job> q = new ArrayDeque<>();
        ThreadLocalRandom rnd = ThreadLocalRandom.current();

        // spawn points: the centre and a ring around it
        int[][] ring = RaidRules.ring(a.cx, a.cz, raid.spawnRing, 6,
                rnd.nextDouble() * Math.PI * 2);
        int[][] spots = new int[7][];
        spots[0] = new int[]{a.cx, a.cz};
        // Slot 0 is the centre, slots 1 to 6 take the first six ring points.
        System.arraycopy(ring, 0, spots, 1, 6);

        for (int i = 0; i < spots.length; i++) {
            final int s = i;
            final int x = spots[i][0];
            final int z = spots[i][1];
            // the spot's chunk finds the place, the neighbouring chunks are only loaded
            q.add(new Job(x >> 4, z >> 4,
                    ch -> a.spots[s] = spot(ch.getWorld(), x, a.spawnY, z)));
            // The other eight chunks of the 3 by 3 block around each spot are only loaded or
            // generated; their job does nothing else.
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dz != 0)
                        q.add(new Job((x >> 4) + dx, (z >> 4) + dz, ch -> {}));
                }
        }

        // doors, their kinds in a random order, one per sector
        List<RaidArea.Kind> kinds = new ArrayList<>();
        for (int i = 0; i < raid.doorsOpen; i++) kinds.add(RaidArea.Kind.OPEN);
        for (int i = 0; i < raid.doorsTimed; i++) kinds.add(RaidArea.Kind.TIMED);
        for (int i = 0; i < raid.doorsKeyed; i++) kinds.add(RaidArea.Kind.KEY);
        Collections.shuffle(kinds);
        double start = rnd.nextDouble() * Math.PI * 2;
        // Each door gets its own equal sector, e.g. 6 doors give 60 degree sectors; max(1, ...)
        // avoids a division by zero when no doors are configured.
        double sector = Math.PI * 2 / Math.max(1, kinds.size());
        // One retry budget shared by all doors and the key room: 8 per door, e.g. 6 doors allow 48
        // retries in total.
        a.doorTries = 8 * kinds.size();
        for (int i = 0; i < kinds.size(); i++) {
            door(a, q, kinds.get(i), start + i * sector, sector, spots);
        }

        keyRoom(a, q);

        // hint signs in the chunks around each spawn point
        for (int[] s : spots)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    // Queued last, after the door jobs. The seed depends on the chunk and the area
                    // index, so the same chunk in the same area always makes the same random
                    // choices.
                    q.add(new Job((s[0] >> 4) + dx, (s[1] >> 4) + dz, ch -> {
                        Random r = new Random(RaidRules.chunkSeed(ch.getChunkKey(), a.index));
                        if (r.nextDouble() < raid.wallSignChance) hintSign(ch, a, r);
                    }));
                }

        jobs.put(a, q);
        return a;
    }

    /** A door at a random point in the given sector, away from the spawn points. */
    private void door(RaidArea a, Deque<Job> q, RaidArea.Kind kind, double angle, double sector, int[][] spots) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        // Up to 20 points are tried; if none is far enough from every spawn point, this sector
        // gets no door.
        for (int t = 0; t < 20; t++) {
            double ang = angle + rnd.nextDouble() * sector;
            double dist = raid.doorDistance[0] + rnd.nextDouble() * (raid.doorDistance[1] - raid.doorDistance[0]);
            int x = (int) Math.floor(a.cx + Math.cos(ang) * dist);
            int z = (int) Math.floor(a.cz + Math.sin(ang) * dist);
            if (!RaidRules.farFromAll(x, z, spots, raid.doorMinFromSpawn)) continue;
            q.add(new Job(x >> 4, z >> 4, ch -> {
                // Post-decrement: a retry is made while the budget is above zero. If the area has
                // been dropped, getOrDefault gives a throwaway queue and the retry never runs.
                if (!buildDoor(a, ch, kind) && a.doorTries-- > 0) {
                    // no place for it here: try again in the same sector
                    door(a, jobs.getOrDefault(a, new ArrayDeque<>()), kind, angle, sector, spots);
                }
            }));
            return;
        }
    }

    /** The key chest at a random point 350 to 650 blocks from the centre. */
    private void keyRoom(RaidArea a, Deque<Job> q) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        double ang = rnd.nextDouble() * Math.PI * 2;
        double dist = 350.0 + rnd.nextDouble() * 300.0;
        int x = (int) Math.floor(a.cx + Math.cos(ang) * dist);
        int z = (int) Math.floor(a.cz + Math.sin(ang) * dist);
        q.add(new Job(x >> 4, z >> 4, ch -> {
            Location spot = chestSpot(ch, a.spawnY);
            if (spot == null) { // no wall here: try another point
                // A new random angle and distance is tried, using the door retry budget.
                if (a.doorTries-- > 0) keyRoom(a, jobs.getOrDefault(a, new ArrayDeque<>()));
                return;
            }
            placeChest(spot, "key");
            a.keyChest = spot;
            a.rooms.add(new RaidArea.Room(spot.getBlockX(), spot.getBlockY(), spot.getBlockZ()));
        }));
    }

    /** Starts the next steps, a limited number of chunk loads at a time. */
    private void work(RaidArea a) {
        Deque<Job> q = jobs.get(a);
        if (q == null) return;
        // Finishing waits for every load in flight, because their actions may still append retries
        // to the queue.
        if (q.isEmpty()) {
            if (a.pending == 0) finish(a);
            return;
        }
        // When the server lags, only one step every 20 ticks.
        int budget = raid.prepAtOnce;
        // Average tick time is in milliseconds and is compared with prepMaxMspt.
        if (Bukkit.getAverageTickTime() > raid.prepMaxMspt) {
            if (Bukkit.getCurrentTick() % 20 != 0) return;
            budget = 1;
        }
        // pending counts the chunk loads in flight; the budget caps them, not the jobs started per
        // tick.
        while (a.pending < budget && !q.isEmpty()) {
            Job j = q.poll();
            a.pending++;
            a.world.getChunkAtAsync(j.cx(), j.cz()).whenComplete((ch, err) -> {
                a.pending--;
                // pending is decreased first in every case; a null queue means the area was
                // dropped meanwhile, so its step is not run.
                if (err != null || ch == null || jobs.get(a) == null) return;
                long s = raid.timers().start();
                try {
                    j.then().accept(ch);
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING,
                            "backrooms: raid area " + a.level + "#" + a.index + " step failed", e);
                } finally {
                    raid.timers().stop("raid-prep", s);
                }
            });
        }
    }

    /** Marks the area ready, or drops it if it has no spawn point or no door. */
    private void finish(RaidArea a) {
        jobs.remove(a);
        preparing.remove(a.level);
        Location fallback = null;
        // An area needs at least one spawn point and one door; the key chest is optional. Missing
        // spots reuse the first one found.
        for (Location s : a.spots) if (s != null) { fallback = s; break; }
        if (fallback == null || a.doors.isEmpty()) {
            plugin.getLogger().warning("backrooms: raid area " + a.level + "#" + a.index
                    + " unusable (spots " + a.spotsFound() + ", doors " + a.doors.size() + "): a new one");
            forget(a);
            return;
        }
        for (int i = 0; i < a.spots.length; i++) {
            if (a.spots[i] == null) a.spots[i] = fallback;
        }
        a.ready = true;
        ready.put(a.level, a);
        plugin.getLogger().info(String.format(Locale.ROOT,
                "backrooms: raid area %s#%d ready at %d %d (%d doors, key %s)",
                a.level, a.index, a.cx, a.cz, a.doors.size(), a.keyChest == null ? "none" : "yes"));
    }

    /** The nearest free place near the point, with a random yaw. */
    private static Location spot(World world, int x, int y, int z) {
        Location l = SpawnFinder.nearestFree(world, x, y, z, 12);
        // Yaw in the range -180 to 180.
        if (l != null) l.setYaw(ThreadLocalRandom.current().nextFloat() * 360 - 180);
        return l;
    }

    /**
     * A standing place with open space in front and a solid wall behind it, facing away from the wall.
     * Columns are tried in {@link #OFFSETS} order.
     */
    static Location wallSpot(Chunk chunk, int y, int depth) {
        World w = chunk.getWorld();
        for (int[] o : OFFSETS) {
            Location s = FearPlaces.standing(w, (chunk.getX() << 4) + o[0], y,
                    (chunk.getZ() << 4) + o[1]);
            if (s == null) continue;
            BlockFace back = facing(w, s.getBlockX(), s.getBlockY(), s.getBlockZ(), depth);
            if (back == null) continue;
            s.setDirection(new Vector(back.getModX(), 0, back.getModZ()));
            return s;
        }
        return null;
    }

    /** Which way a standing place faces: open side in front, a wall of {@code depth} blocks behind. */
    static BlockFace facing(World w, int x, int y, int z, int depth) {
        for (BlockFace f : SIDES) {
            // Front column: an open block at foot level and air at head level.
            if (!FearPlaces.open(w.getType(x + f.getModX(), y, z + f.getModZ())))
                continue;
            if (!w.getType(x + f.getModX(), y + 1, z + f.getModZ()).isAir())
                continue;
            boolean wall = true;
            // Behind: depth occluding blocks stacked from foot level up; doors use 3, chests 1.
            for (int k = 0; k < depth && wall; k++) {
                wall = w.getType(x - f.getModX(), y + k, z - f.getModZ()).isOccluding();
            }
            if (wall) return f;
        }
        return null;
    }

    /** The place where the chest would stand: at the wall. */
    static Location chestSpot(Chunk chunk, int y) {
        return wallSpot(chunk, y, 1);
    }

    // Arrows for the eight hint directions, indexed by RaidRules.hintArrow.
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    /**
     * A sign pointing to the nearest open door. Arrows straight ahead or back are skipped,
     * sideways arrows are preferred.
     *
     * @return whether a sign was placed
     */
    static boolean hintSign(Chunk chunk, RaidArea a, Random r) {
        World w = chunk.getWorld();
        Location best = null;
        BlockFace mount = null;
        int bestArrow = -1;

        int tries = 0;
        // Starts at a seeded random column, so signs are not always on the column nearest the
        // chunk centre.
        int start = r.nextInt(OFFSETS.length);
        // Only standing places with a usable wall count as tries, at most 12.
        for (int i = 0; i < OFFSETS.length && tries < 12; i++) {
            // Indexes 2 and 6 are the sideways arrows in ARROWS.
            if (bestArrow == 2 || bestArrow == 6) break; // sideways arrow found, stop looking

            int[] off = OFFSETS[(start + i) % OFFSETS.length];
            Location spot = FearPlaces.standing(w, (chunk.getX() << 4) + off[0], a.spawnY,
                    (chunk.getZ() << 4) + off[1]);
            if (spot == null) continue;
            // the sign goes one block up, that block must be free
            if (!w.getBlockAt(spot.getBlockX(), spot.getBlockY() + 1, spot.getBlockZ())
                    .getType().isAir()) continue;
            BlockFace mnt = signFacing(w, spot.getBlockX(), spot.getBlockY(), spot.getBlockZ());
            if (mnt == null) continue;
            tries++;

            RaidArea.Door d = nearestOpen(a, spot);
            // With no open door in the area there is nothing to point to, so the whole chunk gets
            // no sign.
            if (d == null) return false; // no open door: no sign
            Location door = d.front();
            int arrow = RaidRules.hintArrow(mnt.getModX(), mnt.getModZ(),
                    door.getX() - spot.getX(), door.getZ() - spot.getZ());
            if (arrow == 0 || arrow == 4) continue; // straight ahead or behind
            // The first usable arrow is kept and replaced only by a sideways one.
            if (bestArrow < 0 || arrow == 2 || arrow == 6) {
                best = spot;
                mount = mnt;
                bestArrow = arrow;
            }
        }
        if (best == null) return false;

        Block b = w.getBlockAt(best.getBlockX(), best.getBlockY() + 1, best.getBlockZ());
        WallSign sign = (WallSign) Material.CRIMSON_WALL_SIGN.createBlockData();
        sign.setFacing(mount);
        b.setBlockData(sign, false);
        if (b.getState() instanceof Sign s) {
            String what = Lang.t("raid.door.sign");
            String arrow = ARROWS[bestArrow];
            // Arrows with index 5 to 7 point left and go before the text, the others after it; the
            // first line stays empty.
            write(s, List.of("", bestArrow > 4 ? arrow + " " + what : what + " " + arrow));
            return true;
        }
        return false;
    }

    /** Which way a wall sign faces: air in front and above it, a wall two blocks high behind. */
    private static BlockFace signFacing(World w, int x, int y, int z) {
        for (BlockFace f : SIDES) {
            if (!FearPlaces.open(w.getType(x + f.getModX(), y, z + f.getModZ()))) continue;
            if (!w.getType(x + f.getModX(), y + 1, z + f.getModZ()).isAir()) continue;
            // A wall two blocks high behind, since the sign hangs one block above the standing
            // place.
            if (w.getType(x - f.getModX(), y, z - f.getModZ()).isOccluding()
                    && w.getType(x - f.getModX(), y + 1, z - f.getModZ()).isOccluding()) return f;
        }
        return null;
    }

    /** The nearest <i>open</i> door, or {@code null}. */
    private static RaidArea.Door nearestOpen(RaidArea a, Location spot) {
        RaidArea.Door best = null;
        double nearest = Double.MAX_VALUE;
        for (RaidArea.Door d : a.doors) {
            if (d.kind != RaidArea.Kind.OPEN) continue;
            double dist = d.at.distanceSquared(spot);
            if (dist < nearest) {
                nearest = dist;
                best = d;
            }
        }
        return best;
    }

    /** A chest at the place, facing the spot's direction, with a tag {@link #CHEST} and a lantern above if free. */
    static void placeChest(Location spot, String tag) {
        Block b = spot.getBlock();
        Chest c = (Chest) Material.CHEST.createBlockData();
        c.setFacing(face(spot));
        c.setType(Chest.Type.SINGLE);
        b.setBlockData(c, false);
        BlockState st = b.getState();
        if (st instanceof TileState ts) {
            ts.getPersistentDataContainer().set(CHEST, PersistentDataType.STRING, tag);
            // Forced update without physics, so the tag is stored on the block placed just before.
            st.update(true, false);
        }
        Block lamp = b.getRelative(BlockFace.UP);
        if (lamp.getType().isAir()) lamp.setType(Material.LANTERN, false);
    }

    /** The text goes on the front of the sign. */
    static void write(Sign s, List<String> lines) {
        // colour codes are stripped and the lines wrapped to the sign width
        List<String> decolored = new ArrayList<>();
        for (String line : lines)
            decolored.add(line.replaceAll("[&§][0-9a-fk-orA-FK-OR]", ""));
        lines = RaidRules.signLines(decolored, RaidRules.SIGN_WIDTH, true);
        SignSide side = s.getSide(Side.FRONT);
        // All four lines are always set, so lines left over from earlier text are cleared.
        for (int i = 0; i < 4; i++) {
            side.line(i, i < lines.size() && !lines.get(i).isEmpty()
                    ? Component.text(lines.get(i), NamedTextColor.BLACK, TextDecoration.BOLD)
                    : Component.empty());
        }
        // black glowing text, waxed so that it cannot be edited
        side.setColor(DyeColor.BLACK);
        side.setGlowingText(true);
        s.setWaxed(true);
        s.update(true, false);
    }

    /** The horizontal block face closest to the spot's direction. */
    static BlockFace face(Location spot) {
        Vector d = spot.getDirection();
        // When |x| equals |z| the Z axis wins.
        if (Math.abs(d.getX()) > Math.abs(d.getZ()))
            return d.getX() > 0 ? BlockFace.EAST : BlockFace.WEST;
        return d.getZ() > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /**
     * A door: a closed crimson door in a red concrete frame set into a wall,
     * with a sign above naming its kind.
     */
    private boolean buildDoor(RaidArea a, Chunk chunk, RaidArea.Kind kind) {
        Location frame = wallSpot(chunk, a.spawnY, 3);
        if (frame == null) return false;
        World w = chunk.getWorld();
        BlockFace f = face(frame);
        // the door goes one block into the wall, behind the standing place
        int inX = frame.getBlockX() - f.getModX(), inY = frame.getBlockY(), inZ = frame.getBlockZ() - f.getModZ();
        // f turned by 90 degrees, e.g. NORTH (0, -1) gives (1, 0), along the X axis.
        int rx = -f.getModZ(), rz = f.getModX(); // along the wall

        Material frameType = Material.RED_CONCRETE;
        // Side posts at heights 0 to 2 and a lintel at height 2 make a frame around a two-block
        // door; wallSpot depth 3 makes sure the wall is that high.
        for (int h = 0; h <= 2; h++) {
            w.getBlockAt(inX + rx, inY + h, inZ + rz).setType(frameType, false);
            w.getBlockAt(inX - rx, inY + h, inZ - rz).setType(frameType, false);
        }
        w.getBlockAt(inX, inY + 2, inZ).setType(frameType, false);

        for (Bisected.Half h : Bisected.Half.values()) {
            Door d = (Door) Material.CRIMSON_DOOR.createBlockData();
            d.setFacing(f.getOppositeFace());
            d.setHalf(h);
            d.setOpen(false);
            d.setHinge(Door.Hinge.LEFT);
            int y = inY + (h == Bisected.Half.TOP ? 1 : 0);
            w.getBlockAt(inX, y, inZ).setBlockData(d, false);
        }

        // the sign hangs above the standing place, on the frame
        Block top = w.getBlockAt(frame.getBlockX(), frame.getBlockY() + 2,
                frame.getBlockZ());
        if (top.getType().isAir()) {
            WallSign sg = (WallSign) Material.CRIMSON_WALL_SIGN.createBlockData();
            sg.setFacing(f);
            top.setBlockData(sg, false);
            if (top.getState() instanceof Sign s) {
                write(s, List.of("",
                        Lang.t("raid.door.sign"),
                        Lang.t("raid.door.kind." + kind.name().toLowerCase(Locale.ROOT))));
            }
        }
        a.doors.add(new RaidArea.Door(new Location(w, inX, inY, inZ), f, kind));
        return true;
    }

    /** Chunk-local columns 2..13 on both axes, sorted from the central one. */
    private static int[][] offsets() {
        List<int[]> all = new ArrayList<>();
        // Border columns are left out, so blocks read or written up to two steps away, as by the
        // door frame, stay inside the chunk; 12 by 12 gives 144 columns.
        for (int i = 2; i <= 13; i++)
            for (int j = 2; j <= 13; j++) all.add(new int[]{i, j});
        // Manhattan distance from column 8,8; the sort is stable, so ties keep their i, j order.
        all.sort(Comparator.comparingInt((int[] o) -> Math.abs(o[0] - 8) + Math.abs(o[1] - 8)));
        return all.toArray(new int[0][]);
    }

    /** Status line: where each level is in building its areas. */
    String describe() {
        StringBuilder sb = new StringBuilder();
        for (String id : raid.levelIds()) {
            RaidArea r = ready.get(id);
            RaidArea p = preparing.get(id);
            sb.append(id).append(": ")
                    .append(r != null ? "ready #" + r.index : "-")
                    .append(p != null ? ", preparing #" + p.index
                    + " (" + jobs.getOrDefault(p, new ArrayDeque<>()).size() + " left)" : "")
                    .append("  ");
        }
        // trim removes the trailing separator.
        return sb.toString().trim();
    }
}
