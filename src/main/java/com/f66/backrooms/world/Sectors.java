package com.f66.backrooms.world;

import com.f66.backrooms.api.BackroomsApi;
import com.f66.backrooms.level.LevelRegistry;
import com.f66.backrooms.level.SpawnFinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Per-level "sectors" (512x512 block cells) used for far spawns, so a player
 * is not sent back to a sector they recently visited and does not land close
 * to other players in the same level.
 *
 * <p>Visited sectors are stored per player in their {@link
 * org.bukkit.persistence.PersistentDataContainer}, so the avoidance
 * survives server restarts. New sectors are picked at a random angle and a
 * random distance between {@code distance_min} and {@code distance_max}
 * blocks from the origin.</p>
 *
 * <p>On top of that per-player memory, a background prefetch keeps a short
 * queue of ready-to-use sectors per level ({@link #tick()}). Each call it
 * asynchronously loads one chunk of a 17x17 chunk grid around the centre of
 * the sector being prepared; once the whole grid has been requested, the
 * sector joins the queue and can be handed out to the next far spawn. The
 * queue is bounded ({@code ready_sectors}) and preparation pauses while the
 * average tick time exceeds {@code pregen_max_mspt}.</p>
 */
public final class Sectors {

    /** Sector edge length in blocks. */
    public static final int SIZE = 512;

    /** Half-width, in chunks, of the grid preloaded around a sector centre. */
    private static final int RING = 8;

    private final JavaPlugin plugin;
    private final NamespacedKey key;
    private final Random rng = new Random();

    // ── background prefetch ─────────────────────────────────────────────────
    // Per-level queues of prepared sectors; minApart is re-checked at pick
    // time against the current player set.
    private final Map<String, Deque<long[]>> ready = new HashMap<>();
    /** Sector currently being loaded one chunk per {@link #tick()}. */
    private final Map<String, long[]> preparing = new HashMap<>();
    /** Flat chunk-grid cursor (row-major over the 17x17 grid). */
    private final Map<String, Integer> preparingIndex = new HashMap<>();

    // ── configuration (see {@link #configure}) ──────────────────────────────
    private int distMin = 1500;
    private int distMax = 4000;
    private int remember = 8;
    private int minApart = 600;
    private int readyWanted = 3;
    private double pregenMaxMspt = 35D;
    private Supplier<Map<String, World>> worlds = Map::of;

    public Sectors(JavaPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "sectors");
    }

    /**
     * Applies the sector/prefetch config; a null section keeps the current
     * values. {@code distMin} is clamped to at least one sector and
     * {@code distMax} to at least one sector beyond {@code distMin}.
     */
    public void configure(ConfigurationSection cfg) {
        if (cfg == null) {
            return;
        }
        distMin = Math.max(SIZE, cfg.getInt("distance_min", distMin));
        distMax = Math.max(distMin + SIZE, cfg.getInt("distance_max", distMax));
        remember = Math.max(0, cfg.getInt("remember_sectors", remember));
        minApart = Math.max(0, cfg.getInt("min_apart", minApart));
        readyWanted = Math.max(0, cfg.getInt("ready_sectors", readyWanted));
        pregenMaxMspt = cfg.getDouble("pregen_max_mspt", pregenMaxMspt);
    }

    /** Wires the per-level world lookup the prefetcher preloads chunks from. */
    public void worlds(Supplier<Map<String, World>> worlds) {
        this.worlds = worlds;
    }

    /**
     * A spawn location in a sector chosen for the player: a spot found near
     * the sector centre, or the centre itself if none is found. Returns null
     * when {@code world} is null.
     */
    public Location farSpawn(String level, UUID uuid, World world, int y) {
        if (world == null) {
            return null;
        }
        long[] sector = chooseSector(level, uuid, world);
        Location center = center(world, sector, y);
        Location found = SpawnFinder.findRandomSpawn(world, 48, y, center);
        return found != null ? found : center;
    }

    /**
     * The far-spawn target plus a future that completes with the final spawn
     * location once the chunks around the sector centre are loaded, so the
     * caller can do other work while the chunks load.
     */
    public BackroomsApi.FarSpawn farSpawnPrepared(String level, UUID uuid, World world, int y) {
        if (world == null) {
            return null;
        }
        long[] sector = chooseSector(level, uuid, world);
        Location center = center(world, sector, y);
        int chunkX = center.getBlockX() >> 4;
        int chunkZ = center.getBlockZ() >> 4;
        // The SpawnFinder probes touch chunk blocks, so they run only after
        // the chunks within radius 3 of the sector centre have loaded.
        CompletableFuture<Location> ready = loadAround(world, chunkX, chunkZ, 3)
                .thenApply(v -> {
                    Location found = SpawnFinder.findRandomSpawn(world, 48, y, center);
                    return found != null ? found : center;
                });
        return new BackroomsApi.FarSpawn(center, ready);
    }

    /** Loads the square of chunks within {@code radius} of ({@code chunkX}, {@code chunkZ}). */
    public static CompletableFuture<Void> loadAround(World world, int chunkX, int chunkZ, int radius) {
        List<CompletableFuture<Chunk>> all = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                all.add(world.getChunkAtAsync(chunkX + dx, chunkZ + dz, true));
            }
        }
        return CompletableFuture.allOf(all.toArray(new CompletableFuture[0]));
    }

    /**
     * Picks the sector to send the player to and marks it visited. Prefers a
     * prepared sector from the ready queue; falls back to a fresh random one
     * when none suitable is ready — keeping the exact avoidance behaviour
     * either way.
     */
    private long[] chooseSector(String level, UUID uuid, World world) {
        Player player = uuid == null ? null : Bukkit.getPlayer(uuid);
        List<long[]> visited = player == null ? List.of() : usedSectors(player, level);
        List<long[]> others = new ArrayList<>();
        for (Player p : world.getPlayers()) {
            if (!p.getUniqueId().equals(uuid) && LevelRegistry.inGioco(p)) {
                others.add(new long[]{p.getLocation().getBlockX(), p.getLocation().getBlockZ()});
            }
        }

        Deque<long[]> queue = ready.computeIfAbsent(level, k -> new ArrayDeque<>());
        long[] picked = pick(new ArrayList<>(queue), visited, others, minApart, rng, () -> randomSector(rng));
        queue.removeIf(p -> p[0] == picked[0] && p[1] == picked[1]);
        if (player != null) {
            rememberSector(player, level, picked);
        }
        return picked;
    }

    /** The block-location at the centre of {@code sector} in {@code world}. */
    private static Location center(World world, long[] sector, int y) {
        int x = (int) sector[0] * SIZE + SIZE / 2;
        int z = (int) sector[1] * SIZE + SIZE / 2;
        return new Location(world, x + 0.5D, y, z + 0.5D);
    }

    /**
     * Bukkit-free picker. Prefers a candidate that is unvisited AND at least
     * {@code minDist} blocks from every player spot; if none is currently
     * free, falls back to fresh sectors from {@code fallback} (at most 20
     * attempts), returning the first one if none of them qualifies.
     */
    static long[] pick(List<long[]> candidates, List<long[]> visited, List<long[]> others,
                       int minDist, Random rng, Supplier<long[]> fallback) {
        List<long[]> fine = new ArrayList<>();
        for (long[] c : candidates) {
            if (!contains(visited, c) && farFromAll(c, others, minDist)) {
                fine.add(c);
            }
        }
        if (!fine.isEmpty()) {
            return fine.get(rng.nextInt(fine.size()));
        }
        // No prepared sector is suitable: generate fresh ones until one is
        // unvisited and far from the other players.
        long[] first = null;
        for (int i = 0; i < 20; i++) {
            long[] s = fallback.get();
            if (first == null) {
                first = s;
            }
            if (!contains(visited, s) && farFromAll(s, others, minDist)) {
                return s;
            }
        }
        return first;
    }

    static boolean contains(List<long[]> sectors, long[] sector) {
        for (long[] s : sectors) {
            if (s[0] == sector[0] && s[1] == sector[1]) {
                return true;
            }
        }
        return false;
    }

    /** True when the sector's centre is at least {@code minDist} blocks from every other spot. */
    static boolean farFromAll(long[] sector, List<long[]> others, int minDist) {
        long cx = sector[0] * (long) SIZE + SIZE / 2;
        long cz = sector[1] * (long) SIZE + SIZE / 2;
        for (long[] o : others) {
            long dx = o[0] - cx;
            long dz = o[1] - cz;
            if (dx * dx + dz * dz < (long) minDist * minDist) {
                return false;
            }
        }
        return true;
    }

    /**
     * A random sector containing a point between {@code distMin} and {@code
     * distMax} blocks from the origin (random angle, random radius). Whether
     * it was visited is decided on the player's remembered sectors, not here.
     */
    long[] randomSector(Random rng) {
        double angle = rng.nextDouble() * 2D * Math.PI;
        double radius = distMin + rng.nextDouble() * (distMax - distMin);
        long sx = Math.floorDiv(Math.round(Math.cos(angle) * radius), SIZE);
        long sz = Math.floorDiv(Math.round(Math.sin(angle) * radius), SIZE);
        return new long[]{sx, sz};
    }

    /**
     * The sectors this player has remembered for {@code level}. Entries are
     * encoded {@code "level:x:z"} and entries of several levels are stored
     * together, separated by {@code ';'}.
     */
    private List<long[]> usedSectors(Player player, String level) {
        String data = player.getPersistentDataContainer().getOrDefault(key, PersistentDataType.STRING, "");
        List<long[]> result = new ArrayList<>();
        for (String entry : data.split(";")) {
            String[] parts = entry.split(":");
            if (parts.length != 3 || !parts[0].equals(level)) {
                continue;
            }
            try {
                result.add(new long[]{Long.parseLong(parts[1]), Long.parseLong(parts[2])});
            } catch (NumberFormatException ignored) {
                // skip malformed entries
            }
        }
        return result;
    }

    private void rememberSector(Player player, String level, long[] sector) {
        if (remember <= 0) {
            return;
        }
        // Rebuild the per-player set (all levels), replacing this level's
        // contribution with the most recent {@code remember} visits.
        String data = player.getPersistentDataContainer().getOrDefault(key, PersistentDataType.STRING, "");
        LinkedHashSet<String> all = new LinkedHashSet<>();
        for (String entry : data.split(";")) {
            if (!entry.isEmpty()) {
                all.add(entry);
            }
        }
        // append current then trim oldest entries for this level
        all.remove(level + ":" + sector[0] + ":" + sector[1]);
        all.add(level + ":" + sector[0] + ":" + sector[1]);
        List<String> levelEntries = new ArrayList<>();
        for (String entry : all) {
            if (entry.startsWith(level + ":")) {
                levelEntries.add(entry);
            }
        }
        while (levelEntries.size() > remember) {
            String oldest = levelEntries.remove(0);
            all.remove(oldest);
        }
        player.getPersistentDataContainer().set(key, PersistentDataType.STRING, String.join(";", all));
    }

    /** Clears a player's remembered sectors. */
    public void forget(Player player) {
        player.getPersistentDataContainer().remove(key);
    }

    // ── background prefetch ─────────────────────────────────────────────────

    /**
     * Background work: top up the per-level ready queue, requesting one chunk
     * per call. The level with the fewest ready sectors below
     * {@link #readyWanted} is served: its sector is chosen once (random, far
     * from the origin) and filled one chunk per call until the grid is done,
     * then it joins the queue.
     */
    public void tick() {
        if (readyWanted <= 0) {
            return;
        }
        // Skip preparation while the server's average tick time is too high.
        if (Bukkit.getAverageTickTime() > pregenMaxMspt) {
            return;
        }
        Map<String, World> worlds = this.worlds.get();
        String target = null;
        int fewest = Integer.MAX_VALUE;
        for (String level : worlds.keySet()) {
            int count = ready.computeIfAbsent(level, k -> new ArrayDeque<>()).size();
            if (count < readyWanted && count < fewest) {
                fewest = count;
                target = level;
            }
        }
        if (target == null) {
            return;
        }
        World world = worlds.get(target);
        long[] sector = preparing.get(target);
        if (sector == null) {
            sector = randomSector(rng);
            preparing.put(target, sector);
            preparingIndex.put(target, 0);
        }
        // Request ONE chunk of the 17x17 grid centred on the sector per call.
        final int chunks = 17;
        final int offset = RING;
        int index = preparingIndex.getOrDefault(target, 0);
        if (index >= chunks * chunks) {
            ready.get(target).addLast(sector);
            preparing.remove(target);
            preparingIndex.remove(target);
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().info("backrooms: sector ready for " + target + " at "
                        + sector[0] + "," + sector[1] + " (" + ready.get(target).size() + "/" + readyWanted + ")");
            }
            return;
        }
        int cellX = (int) sector[0] * (SIZE / 16) + (SIZE / 16) / 2 - offset;
        int cellZ = (int) sector[1] * (SIZE / 16) + (SIZE / 16) / 2 - offset;
        int chunkX = cellX + index % chunks;
        int chunkZ = cellZ + index / chunks;
        preparingIndex.put(target, index + 1);
        // getChunkAtAsync(true) loads or generates the chunk asynchronously,
        // so the calling thread is not blocked.
        if (world.isChunkLoaded(chunkX, chunkZ)) {
            return;
        }
        String level = target;
        world.getChunkAtAsync(chunkX, chunkZ, true).exceptionally(error -> {
            plugin.getLogger().warning("backrooms: chunk " + chunkX + "," + chunkZ
                    + " of " + level + " not generated: " + error);
            return null;
        });
    }

    /** Drops a level's prefetch state. */
    public void forgetLevel(String level) {
        ready.remove(level);
        preparing.remove(level);
        preparingIndex.remove(level);
    }

    /** Ready sectors available for {@code level}. */
    public int readyCount(String level) {
        Deque<long[]> queue = ready.get(level);
        return queue == null ? 0 : queue.size();
    }

    /**
     * Persists the ready queues so prefetched sectors survive a restart.
     * Format: one {@code "x,z"} string list per level.
     */
    public void save(File file) {
        YamlConfiguration config = new YamlConfiguration();
        for (Map.Entry<String, Deque<long[]>> entry : ready.entrySet()) {
            List<String> coords = new ArrayList<>();
            for (long[] sector : entry.getValue()) {
                coords.add(sector[0] + "," + sector[1]);
            }
            config.set(entry.getKey(), coords);
        }
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("sectors.yml: " + e);
        }
    }

    /** Restores the ready queues written by {@link #save}. */
    public void load(File file) {
        if (!file.exists()) {
            return;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (String level : config.getKeys(false)) {
            Deque<long[]> queue = ready.computeIfAbsent(level, k -> new ArrayDeque<>());
            for (String coords : config.getStringList(level)) {
                String[] parts = coords.split(",");
                if (parts.length != 2) {
                    continue;
                }
                try {
                    queue.addLast(new long[]{Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim())});
                } catch (NumberFormatException ignored) {
                    // skip malformed entries
                }
            }
        }
    }

    /** Levels with prefetch state. */
    public Set<String> levels() {
        return ready.keySet();
    }
}
