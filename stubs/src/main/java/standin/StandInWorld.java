// Stand-in for the Paper server API: a world: chunks made on first use by its generator (flat without one), kept in memory.
package standin;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.generator.ChunkGenerator;

final class StandInWorld implements org.bukkit.World {

    private final StandInServer server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final ChunkGenerator generator;
    private final long seed;
    private final File folder;
    private final Map<Long, StandInChunk> chunks = new HashMap<>();
    private final Set<Long> generated = new HashSet<>();
    private Location spawn;

    StandInWorld(StandInServer server, String name, ChunkGenerator generator, File folder) {
        this.server = server;
        this.name = name;
        this.generator = generator;
        this.seed = name.hashCode() * 6364136223846793005L + 1442695040888963407L;
        this.folder = folder;
        folder.mkdirs();
    }

    private static long key(int x, int z) {
        return (x & 0xffffffffL) | ((long) z << 32);
    }

    /** The chunk, loading or generating it when needed. */
    synchronized StandInChunk chunk(int cx, int cz) {
        long k = key(cx, cz);
        StandInChunk c = chunks.get(k);
        if (c == null) {
            c = new StandInChunk(this, cx, cz);
            chunks.put(k, c);
            generated.add(k);
            ChunkGenerator.ChunkData data = c.data();
            if (generator == null) {
                data.setRegion(0, -64, 0, 16, -63, 16, Material.BEDROCK);
                data.setRegion(0, -63, 0, 16, -61, 16, Material.DIRT);
                data.setRegion(0, -61, 0, 16, -60, 16, Material.GRASS_BLOCK);
            } else {
                Random random = new Random(seed ^ (cx * 341873128712L + cz * 132897987541L));
                generator.generateNoise(this, random, cx, cz, data);
            }
        }
        c.loaded = true;
        return c;
    }

    private StandInChunk existing(int x, int z) {
        synchronized (this) {
            StandInChunk c = chunks.get(key(x >> 4, z >> 4));
            return c == null || !c.loaded ? null : c;
        }
    }

    StandInBlockData data(int x, int y, int z) {
        return chunk(x >> 4, z >> 4).get(x & 15, y, z & 15);
    }

    void set(int x, int y, int z, BlockData data) {
        StandInChunk c = chunk(x >> 4, z >> 4);
        c.set(x & 15, y, z & 15, data);
        c.modified = true;
    }

    /** Block light: the brightest emitter reached through open cells, less one a block. */
    int blockLight(int x, int y, int z) {
        StandInBlockData here = data(x, y, z);
        int best = here.emission();
        if (here.material.isOccluding()) {
            return best;
        }
        Map<Long, Integer> seen = new HashMap<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[]{x, y, z, 0});
        seen.put(BlockKey.of(x, y, z), 0);
        int[][] steps = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        while (!queue.isEmpty()) {
            int[] cell = queue.poll();
            int d = cell[3] + 1;
            if (15 - d <= best) {
                continue;
            }
            for (int[] s : steps) {
                int nx = cell[0] + s[0];
                int ny = cell[1] + s[1];
                int nz = cell[2] + s[2];
                StandInChunk c = existing(nx, nz);
                if (c == null || seen.containsKey(BlockKey.of(nx, ny, nz))) {
                    continue;
                }
                seen.put(BlockKey.of(nx, ny, nz), d);
                StandInBlockData n = c.get(nx & 15, ny, nz & 15);
                best = Math.max(best, n.emission() - d);
                if (!n.material.isOccluding()) {
                    queue.add(new int[]{nx, ny, nz, d});
                }
            }
        }
        return Math.max(0, best);
    }

    /** Unloads the loaded chunks farther than {@code distance} chunks from every player here. */
    void unloadFar(int distance) {
        List<Player> players = getPlayers();
        for (StandInChunk c : new ArrayList<>(loaded())) {
            boolean near = false;
            for (Player p : players) {
                Location l = p.getLocation();
                near |= Math.abs((l.getBlockX() >> 4) - c.x) <= distance && Math.abs((l.getBlockZ() >> 4) - c.z) <= distance;
            }
            if (!near) {
                unloadChunk(c.x, c.z);
            }
        }
    }

    private synchronized List<StandInChunk> loaded() {
        List<StandInChunk> out = new ArrayList<>();
        for (StandInChunk c : chunks.values()) {
            if (c.loaded) {
                out.add(c);
            }
        }
        return out;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public Material getType(int x, int y, int z) {
        return data(x, y, z).material;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this) {
                out.add(p);
            }
        }
        return out;
    }

    @Override
    public Location getSpawnLocation() {
        if (spawn == null) {
            Location fixed = generator == null ? null : generator.getFixedSpawnLocation(this, new Random(seed));
            spawn = fixed != null ? fixed : new Location(this, 0.5, -60, 0.5);
        }
        return spawn.clone();
    }

    @Override
    public synchronized boolean isChunkLoaded(int x, int z) {
        StandInChunk c = chunks.get(key(x, z));
        return c != null && c.loaded;
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return chunk(x, z);
    }

    @Override
    public boolean unloadChunk(int x, int z) {
        StandInChunk c;
        synchronized (this) {
            c = chunks.get(key(x, z));
        }
        if (c == null || !c.loaded) {
            return false;
        }
        Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(c));
        synchronized (this) {
            c.loaded = false;
            if (!c.modified) {
                chunks.remove(key(x, z));
            }
        }
        return true;
    }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen) {
        boolean exists;
        synchronized (this) {
            exists = generated.contains(key(x, z));
        }
        return CompletableFuture.completedFuture(gen || exists ? chunk(x, z) : null);
    }

    @Override
    public File getWorldFolder() {
        return folder;
    }

    @Override
    public String toString() {
        return "World " + name;
    }

    /** Packs a block position into a long. */
    static final class BlockKey {
        private BlockKey() {
        }

        static long of(int x, int y, int z) {
            return ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0xFFF) << 26) | (z & 0x3FFFFFF);
        }
    }
}
