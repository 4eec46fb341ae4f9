// Stand-in for the Paper server API: a world: chunks made on first use by its generator (flat without one), kept in memory.
package standin;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameRule;
import org.bukkit.GameRules;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

final class StandInWorld implements org.bukkit.World {

    private static final Map<GameRule<?>, Object> RULE_DEFAULTS = Map.of(
            GameRules.ADVANCE_TIME, true,
            GameRules.ADVANCE_WEATHER, true,
            GameRules.FALL_DAMAGE, true,
            GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER, 128,
            GameRules.KEEP_INVENTORY, false,
            GameRules.MOB_GRIEFING, true,
            GameRules.SPAWN_MOBS, true);
    /** Players farther than this from a particle do not see it. */
    private static final double PARTICLE_RANGE = 32;

    private final StandInServer server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final ChunkGenerator generator;
    private final Environment environment;
    private final long seed;
    private final File folder;
    private final Map<Long, StandInChunk> chunks = new HashMap<>();
    private final Set<Long> generated = new HashSet<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private final PersistentDataContainer data = new StandInDataContainer();
    private Location spawn;
    private boolean pvp = true;
    private int viewDistance = 8;
    private int simulationDistance = 8;

    StandInWorld(StandInServer server, String name, ChunkGenerator generator, Environment environment, File folder) {
        this.server = server;
        this.name = name;
        this.generator = generator;
        this.environment = environment;
        // The seed comes only from the world's name, so a seed set on the WorldCreator has no
        // effect and the same name always yields the same seed. A real server takes the creator's
        // seed or picks a random one.
        this.seed = name.hashCode() * 6364136223846793005L + 1442695040888963407L;
        this.folder = folder;
        folder.mkdirs();
    }

    private static long key(int x, int z) {
        return Chunk.getChunkKey(x, z);
    }

    /** The chunk, loading or generating it when needed (ChunkLoadEvent when it was not loaded). */
    StandInChunk chunk(int cx, int cz) {
        StandInChunk c;
        boolean fresh;
        synchronized (this) {
            long k = key(cx, cz);
            c = chunks.get(k);
            if (c != null && c.loaded) {
                return c;
            }
            fresh = generated.add(k);
            if (c == null) {
                c = new StandInChunk(this, cx, cz);
                chunks.put(k, c);
                generate(c);
            }
            c.loaded = true;
        }
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(c, fresh));
        return c;
    }

    private void generate(StandInChunk c) {
        ChunkGenerator.ChunkData d = c.data();
        // Without a generator the stub lays a flat floor: bedrock at -64, dirt at -63 and -62, and
        // grass at -61. A real server would run its default terrain generation here.
        if (generator == null) {
            d.setRegion(0, -64, 0, 16, -63, 16, Material.BEDROCK);
            d.setRegion(0, -63, 0, 16, -61, 16, Material.DIRT);
            d.setRegion(0, -61, 0, 16, -60, 16, Material.GRASS_BLOCK);
        } else {
            Random random = new Random(seed ^ (c.x * 341873128712L + c.z * 132897987541L));
            // Only generateNoise is called here. A real server also runs the generator's surface,
            // bedrock and cave passes and its block populators.
            generator.generateNoise(this, random, c.x, c.z, d);
        }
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

    /** Loads the chunks within the view distance of the players here, as the server does for their clients. */
    void loadAround() {
        for (Player p : getPlayers()) {
            Location l = p.getLocation();
            int cx = l.getBlockX() >> 4;
            int cz = l.getBlockZ() >> 4;
            for (int dx = -viewDistance; dx <= viewDistance; dx++) {
                for (int dz = -viewDistance; dz <= viewDistance; dz++) {
                    if (!isChunkLoaded(cx + dx, cz + dz)) {
                        chunk(cx + dx, cz + dz);
                    }
                }
            }
        }
    }

    /** Unloads the loaded chunks out of the view distance of every player here, except those with plugin tickets. */
    void unloadFar() {
        List<Player> players = getPlayers();
        for (StandInChunk c : new ArrayList<>(loaded())) {
            boolean near = !c.tickets.isEmpty();
            for (Player p : players) {
                Location l = p.getLocation();
                near |= Math.abs((l.getBlockX() >> 4) - c.x) <= viewDistance
                        && Math.abs((l.getBlockZ() >> 4) - c.z) <= viewDistance;
            }
            if (!near) {
                unloadChunk(c.x, c.z);
            }
        }
    }

    /** A disabled plugin's tickets go away (its chunks may then unload). */
    synchronized void removeTickets(Plugin plugin) {
        for (StandInChunk c : chunks.values()) {
            c.tickets.remove(plugin);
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
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public int getMinHeight() {
        // Heights are fixed at -64 to 320 whatever the environment, while real nether and end
        // worlds run from 0 to 256.
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public ChunkGenerator getGenerator() {
        return generator;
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

    /** The y of the highest block that stops movement or holds a fluid, leaves left out. */
    @Override
    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        // The heightMap argument is ignored, so every call applies this one rule. The real server
        // picks which blocks count according to the HeightMap asked for.
        StandInChunk c = chunk(x >> 4, z >> 4);
        for (int y = c.top(); y >= getMinHeight(); y--) {
            Material m = c.get(x & 15, y, z & 15).material;
            if ((m.isSolid() || fluid(m)) && !m.name().endsWith("_LEAVES")) {
                return y;
            }
        }
        return getMinHeight() - 1;
    }

    private static boolean fluid(Material m) {
        return m == Material.WATER || m == Material.BUBBLE_COLUMN;
    }

    // ---- entities

    private Location here(Location location) {
        return new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    @Override
    public <T extends Entity> T createEntity(Location location, Class<T> clazz) {
        return Entities.create(this, here(location), clazz);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        T entity = createEntity(location, clazz);
        if (function != null) {
            function.accept(entity);
        }
        Entities.add(entity);
        return entity;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        Class<? extends Entity> clazz = type.getEntityClass();
        if (clazz == null) {
            throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        }
        return spawn(location, clazz, null);
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        return dropItem(location, item, null);
    }

    @Override
    public Item dropItem(Location location, ItemStack item, Consumer<? super Item> function) {
        if (item == null || item.isEmpty()) {
            throw new IllegalArgumentException("Cannot drop an empty item");
        }
        Item drop = createEntity(location, Item.class);
        drop.setItemStack(item);
        if (function != null) {
            function.accept(drop);
        }
        Entities.add(drop);
        return drop;
    }

    /** Drops the item a little off the spot, as a broken block does. */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return dropItem(location.clone().add(r.nextDouble(-0.25, 0.25), r.nextDouble(-0.25, 0.25), r.nextDouble(-0.25, 0.25)), item);
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox boundingBox) {
        return getNearbyEntities(boundingBox, null);
    }

    /** The entities reaching into the box: living ones by a 0.6 x 1.8 body around their feet, others by their position. */
    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox boundingBox, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : Entities.in(this)) {
            Location l = e.getLocation();
            // Living entities get a fixed 0.6 by 1.8 box and other entities count as a single
            // point, whereas the real server tests each entity's own bounding box.
            boolean inside = e instanceof LivingEntity
                    ? boundingBox.overlaps(new BoundingBox(l.getX() - 0.3, l.getY(), l.getZ() - 0.3,
                            l.getX() + 0.3, l.getY() + 1.8, l.getZ() + 0.3))
                    : boundingBox.contains(l.getX(), l.getY(), l.getZ());
            if (inside && (filter == null || filter.test(e))) {
                out.add(e);
            }
        }
        return out;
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

    // ---- what the players near hear and see

    /** Heard within 16 blocks, or 16 times the volume when louder than 1. */
    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        double range = volume > 1 ? 16 * volume : 16;
        for (Player p : getPlayers()) {
            if (p.getLocation().distanceSquared(location) <= range * range) {
                p.playSound(location, sound, category, volume, pitch);
            }
        }
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
        spawnParticle(particle, location, count, 0, 0, 0, 1, null);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    /** Seen within 32 blocks. BLOCK and FALLING_DUST need their block data, the others take none. */
    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) {
        // Only BLOCK and FALLING_DUST are taken as needing data, so other particles whose data
        // type is not Void, such as DUST, are rejected here when given data. Paper checks the data
        // against each particle's own data type.
        boolean needsBlock = particle == Particle.BLOCK || particle == Particle.FALLING_DUST;
        if (needsBlock ? !(data instanceof BlockData) : data != null) {
            throw new IllegalArgumentException("data (" + (data == null ? null : data.getClass().getSimpleName())
                    + ") should be " + (needsBlock ? "BlockData" : "Void") + " for " + particle);
        }
        for (Player p : getPlayers()) {
            if (p.getLocation().distanceSquared(location) <= PARTICLE_RANGE * PARTICLE_RANGE) {
                p.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
            }
        }
    }

    // ---- ray traces

    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        return rayTraceBlocks(start, direction, maxDistance, FluidCollisionMode.NEVER, false);
    }

    /**
     * Steps cell by cell along the ray (each step to the nearest cell wall) and stops at the first block that
     * collides: any non-air block, fluids only as the mode says, passable blocks only when not ignored.
     */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        Vector dir = direction.clone().normalize();
        if (dir.lengthSquared() == 0 || Double.isNaN(dir.lengthSquared()) || maxDistance < 0) {
            throw new IllegalArgumentException("direction must be non-zero and maxDistance not negative");
        }
        double ox = start.getX();
        double oy = start.getY();
        double oz = start.getZ();
        double dx = dir.getX();
        double dy = dir.getY();
        double dz = dir.getZ();
        int x = (int) Math.floor(ox);
        int y = (int) Math.floor(oy);
        int z = (int) Math.floor(oz);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = dx == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dx);
        double deltaY = dy == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dy);
        double deltaZ = dz == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dz);
        double nextX = dx == 0 ? Double.POSITIVE_INFINITY : (dx > 0 ? x + 1 - ox : ox - x) * deltaX;
        double nextY = dy == 0 ? Double.POSITIVE_INFINITY : (dy > 0 ? y + 1 - oy : oy - y) * deltaY;
        double nextZ = dz == 0 ? Double.POSITIVE_INFINITY : (dz > 0 ? z + 1 - oz : oz - z) * deltaZ;
        // started inside a block: the face the ray looks out of is the one it "entered" by
        BlockFace face = Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) >= Math.abs(dz)
                ? (dx > 0 ? BlockFace.WEST : BlockFace.EAST)
                : Math.abs(dy) >= Math.abs(dz) ? (dy > 0 ? BlockFace.DOWN : BlockFace.UP)
                : (dz > 0 ? BlockFace.NORTH : BlockFace.SOUTH);
        double t = 0;
        while (t <= maxDistance) {
            // collides treats each colliding block as a full cube, so the hit point is where the
            // ray enters the cell. The real trace tests each block's own collision shape, so slabs
            // or fences can be missed there or hit at another point.
            if (collides(x, y, z, fluidCollisionMode, ignorePassableBlocks)) {
                Vector hit = new Vector(ox + dx * t, oy + dy * t, oz + dz * t);
                return new RayTraceResult(hit, getBlockAt(x, y, z), face);
            }
            if (nextX <= nextY && nextX <= nextZ) {
                x += stepX;
                t = nextX;
                nextX += deltaX;
                face = stepX > 0 ? BlockFace.WEST : BlockFace.EAST;
            } else if (nextY <= nextZ) {
                y += stepY;
                t = nextY;
                nextY += deltaY;
                face = stepY > 0 ? BlockFace.DOWN : BlockFace.UP;
            } else {
                z += stepZ;
                t = nextZ;
                nextZ += deltaZ;
                face = stepZ > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
            }
        }
        return null;
    }

    private boolean collides(int x, int y, int z, FluidCollisionMode mode, boolean ignorePassable) {
        if (y < getMinHeight() || y >= getMaxHeight()) {
            return false;
        }
        Material m = getType(x, y, z);
        if (m.isAir()) {
            return false;
        }
        if (fluid(m)) {
            return switch (mode) {
                case ALWAYS -> true;
                case SOURCE_ONLY -> {
                    String s = getBlockAt(x, y, z).getBlockData().getAsString();
                    yield !s.contains("level=") || s.matches(".*level=0[],].*");
                }
                case NEVER -> false;
            };
        }
        return !ignorePassable || !getBlockAt(x, y, z).isPassable();
    }

    // ---- spawn, rules, settings

    @Override
    public Location getSpawnLocation() {
        if (spawn == null) {
            Location fixed = generator == null ? null : generator.getFixedSpawnLocation(this, new Random(seed));
            // Without a fixed spawn from the generator, spawn is always (0.5, -60, 0.5), which
            // sits on top of the flat floor's grass. A real server picks its spawn from the
            // generated terrain.
            spawn = fixed != null ? fixed : new Location(this, 0.5, -60, 0.5);
        }
        return spawn.clone();
    }

    @Override
    public boolean setSpawnLocation(Location location) {
        if (location.getWorld() != null && location.getWorld() != this) {
            throw new IllegalArgumentException("The spawn of " + name + " cannot be in " + location.getWorld().getName());
        }
        spawn = here(location);
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        // Rules missing from RULE_DEFAULTS that were never set give null here, whereas a real
        // world has a value for every rule.
        Object v = rules.containsKey(rule) ? rules.get(rule) : RULE_DEFAULTS.get(rule);
        return (T) v;
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        if (newValue == null || !rule.getType().isInstance(newValue)) {
            return false;
        }
        rules.put(rule, newValue);
        return true;
    }

    @Override
    public void setPVP(boolean pvp) {
        this.pvp = pvp;
    }

    @Override
    public void setViewDistance(int viewDistance) {
        if (viewDistance < 2 || viewDistance > 32) {
            throw new IllegalArgumentException("View distance " + viewDistance + " is out of range of [2, 32]");
        }
        this.viewDistance = viewDistance;
    }

    @Override
    public void setSimulationDistance(int simulationDistance) {
        if (simulationDistance < 2 || simulationDistance > 32) {
            throw new IllegalArgumentException("Simulation distance " + simulationDistance + " is out of range of [2, 32]");
        }
        this.simulationDistance = simulationDistance;
    }

    // ---- chunks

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
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Chunk tickets cannot be added by the disabled plugin " + plugin.getName());
        }
        StandInChunk c = chunk(x, z);
        synchronized (this) {
            return c.tickets.add(plugin);
        }
    }

    @Override
    public synchronized boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        StandInChunk c = chunks.get(key(x, z));
        return c != null && c.tickets.remove(plugin);
    }

    /** Unloads the chunk, unless a plugin holds a ticket on it. */
    @Override
    public boolean unloadChunk(int x, int z) {
        StandInChunk c;
        synchronized (this) {
            c = chunks.get(key(x, z));
        }
        if (c == null || !c.loaded || !c.tickets.isEmpty()) {
            return false;
        }
        // Unloading never writes the chunk anywhere: an unmodified chunk is dropped and
        // regenerated on next use, while a modified one stays in memory marked as unloaded. The
        // real server saves chunks to the world folder.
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
        // The future is completed at once on the calling thread, with the chunk loaded
        // synchronously, whereas Paper loads it off the main thread and completes the future
        // later.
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
