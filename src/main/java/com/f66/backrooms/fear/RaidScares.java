package com.f66.backrooms.fear;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;
import com.f66.backrooms.hunt.Hiding;
import com.f66.backrooms.world.BlockLedger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Scares that change the world for a while: a falling ceiling, a pit in the
 * floor, a wall with a door filling an opening, fire, a door turning into
 * wall, and cobwebs.
 *
 * <p>Every touched block is recorded in the {@link BlockLedger} and put back
 * by a timer; the ledger entry is cleared when the block is restored.
 */
public final class RaidScares implements Listener {

    /**
     * Hold time passed to BlockLedger.keep for each touched block: 20 × 60 000 = 1 200 000 ms,
     * twenty minutes.
     */
    private static final long SAFETY_MS = 20 * 60_000L;

    /** One block change waiting to be undone. */
    private static final class Change {
        /**
         * blocks and before are parallel lists: before.get(i) is what blocks.get(i) held before
         * set() changed it, and restore() relies on that pairing.
         */
        final World world;
        final List<Block> blocks = new ArrayList<>();
        final List<BlockData> before = new ArrayList<>();
        /**
         * Compared with Bukkit.getCurrentTick(); callers set it to now plus seconds × 20.
         */
        long notBefore; // earliest tick to restore
        // far: wait while players are within this range (0 = no wait);
        // guard: wait while a living entity is inside the changed blocks.
        double far;
        boolean guard = true;
        /**
         * Must be set before add(): tick() and stop() read it without a null check.
         */
        Location center; // chunk and range checks hang off this
        Location itemsTo; // items inside the change are moved here on restore

        Change(World world) { this.world = world; }
        /**
         * Only doorVanish sets this. When it is null, a change with far > 0 waits for as long as
         * any player is in range.
         */
        private Location look; // point players must not be watching on restore (door vanish)
        /**
         * Long.MAX_VALUE means the look wait never expires.
         */
        private long capAt = Long.MAX_VALUE; // tick after which the look check is ignored
    }

    private final JavaPlugin plugin;
    private final List<Change> changes = new ArrayList<>();
    private final Set<UUID> debris = new HashSet<>(); // watched falling blocks
    /**
     * Non-null only while changes has entries. add() starts it, and tick() and stop() cancel it.
     */
    private BukkitTask task;

    // --- config ---
    private int[] ceilingDebris = {1, 3};
    private int ceilingDamage = 4; // half-hearts
    private int ceilingStays = 120;
    private int floorSize = 4, floorDepth = 3, floorWarnTicks = 15, floorMinSeconds = 10;
    private int[] wallDistance = {4, 7};
    private int wallMaxWidth = 5, wallWatchSeconds = 6, wallStays = 60;
    private double wallFar = 20;
    private int[] fireDistance = {3, 5};
    private int[] fireSeconds = {8, 12};
    private int vanishRange = 12, vanishWatchSeconds = 20, vanishStays = 30;
    private double vanishNear = 4, vanishFar = 16;
    private int[] webCount = {3, 6};
    private int[] webDistance = {3, 7};
    private int webSeconds = 60;

    public RaidScares(JavaPlugin plugin) { this.plugin = plugin; }

    /**
     * A null section keeps the current values. Floor sizes are clamped to 2..6 and depths to 2..3,
     * and second counts have a lower bound so changes last at least a few seconds.
     */
    public void loadConfig(ConfigurationSection c) {
        if (c == null) return;
        ceilingDebris = range(c, "ceiling.pieces", 1, 3);
        ceilingDamage = Math.max(0, c.getInt("ceiling.damage", 4));
        ceilingStays = Math.max(5, c.getInt("ceiling.stays_seconds", 120));
        floorSize = Math.max(2, Math.min(6, c.getInt("floor.size", 4)));
        floorDepth = Math.max(2, Math.min(3, c.getInt("floor.depth", 3)));
        floorWarnTicks = Math.max(0, c.getInt("floor.warn_ticks", 15));
        floorMinSeconds = Math.max(3, c.getInt("floor.min_seconds", 10));
        wallDistance = range(c, "wall_door.distance", 4, 7);
        wallMaxWidth = Math.max(1, c.getInt("wall_door.max_width", 5));
        wallWatchSeconds = Math.max(1, c.getInt("wall_door.watch_seconds", 6));
        wallStays = Math.max(5, c.getInt("wall_door.stays_seconds", 60));
        wallFar = Math.max(0, c.getDouble("wall_door.far", 20));
        fireDistance = range(c, "fire.distance", 3, 5);
        fireSeconds = range(c, "fire.seconds", 8, 12);
        vanishRange = Math.max(5, c.getInt("door_vanish.range", 12));
        vanishNear = Math.max(1, c.getDouble("door_vanish.near", 4));
        vanishWatchSeconds = Math.max(1, c.getInt("door_vanish.watch_seconds", 20));
        vanishStays = Math.max(5, c.getInt("door_vanish.stays_seconds", 30));
        vanishFar = Math.max(0, c.getDouble("door_vanish.far", 16));
        webCount = range(c, "cobwebs.count", 3, 6);
        webDistance = range(c, "cobwebs.distance", 3, 7);
        webSeconds = Math.max(5, c.getInt("cobwebs.seconds", 60));
    }

    /**
     * Needs exactly two integers. Their order does not matter and negatives become 0: [7, 4] gives
     * {4, 7}, and [-2, 3] gives {0, 3}. Any other length falls back to lo and hi.
     */
    private static int[] range(ConfigurationSection c, String key, int lo, int hi) {
        List<Integer> l = c.getIntegerList(key);
        return l.size() == 2 ? new int[]{Math.max(0, Math.min(l.get(0), l.get(1))),
                Math.max(0, Math.max(l.get(0), l.get(1)))} : new int[]{lo, hi};
    }

    /**
     * Inclusive on both ends: {3, 6} yields 3, 4, 5 or 6. Equal or reversed bounds return r[0].
     */
    private static int between(int[] r) {
        return r[0] + (r[1] > r[0] ? ThreadLocalRandom.current().nextInt(r[1] - r[0] + 1) : 0);
    }

    // =====================================================================
    //  Did-they-see grading: watch whether the player looks at the spot
    //  within the given ticks and report the result to the ticket.
    // =====================================================================
    private void watch(Player player, Location spot, int ticks, Gaze.Ticket ticket) {
        // Counts ticks, two per run to match the 2-tick period, so ticks = 60 means 30 checks over
        // about three seconds.
        int[] elapsed = {0};
        final BukkitTask[] me = new BukkitTask[1];
        // The ticket gets exactly one call, missed or seen, and the task cancels itself in the
        // same run. The array lets the lambda reach its own task.
        me[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            elapsed[0] += 2;
            if (!player.isOnline() || player.isDead() || player.getWorld() != spot.getWorld()
                    || elapsed[0] > ticks) {
                me[0].cancel();
                ticket.missed();
                return;
            }
            // Ten degrees wider than the usual seen angle.
            if (Gaze.inView(player, spot, Gaze.seenDegrees() + 10)) {
                me[0].cancel();
                ticket.seen();
            }
        }, 2L, 2L);
    }

    // =====================================================================
    //  CEILING — blocks shake loose and fall.
    // =====================================================================

    /** Blocks loosen from the ceiling ahead of the player and fall. */
    public boolean ceiling(Player player) {
        Location target = FearPlaces.ahead(player, 2, 4, 25, 8);
        if (target == null) {
            return false;
        }
        World world = player.getWorld();
        int x = target.getBlockX(), z = target.getBlockZ();

        // -1 means no plain block 2..8 above the target with air directly under it.
        int roof = ceilingOver(world, x, target.getBlockY(), z);
        if (roof < 0) {
            return false;
        }
        // The block above, plus neighbours hanging at the same height.
        // Shuffled so the extra pieces are not always in the same positions.
        List<Block> plate = new ArrayList<>();
        plate.add(world.getBlockAt(x, roof, z));
        List<int[]> neigh = new ArrayList<>();
        for (int nx = -1; nx <= 1; nx++) {
            for (int nz = -1; nz <= 1; nz++) {
                if (nx != 0 || nz != 0) {
                    neigh.add(new int[]{nx, nz});
                }
            }
        }
        Collections.shuffle(neigh);
        // At least one piece even if ceiling.pieces is [0, 0]. A neighbour joins only when its own
        // ceiling is at the same y, so the plate can end smaller than want.
        int want = Math.max(1, between(ceilingDebris));
        for (int[] n : neigh) {
            if (plate.size() >= want) {
                break;
            }
            if (ceilingOver(world, x + n[0], target.getBlockY(), z + n[1]) == roof) {
                plate.add(world.getBlockAt(x + n[0], roof, z + n[1]));
            }
        }
        Location near = new Location(world, x + 0.5, roof - 0.1, z + 0.5);
        Gaze.Ticket grade = Gaze.take();
        // Warning crack and dust before the fall.
        world.playSound(near, Sound.ENTITY_TURTLE_EGG_CRACK, SoundCategory.BLOCKS, 1f, 0.5f);
        world.playSound(near, Sound.BLOCK_GRAVEL_BREAK, SoundCategory.BLOCKS, 0.8f, 0.6f);
        world.spawnParticle(Particle.FALLING_DUST, near, 25, 0.7, 0.05, 0.7,
                0, plate.get(0).getBlockData());

        // One second between the crack and the fall. plain() is checked again because the blocks
        // may have changed meanwhile.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Change change = new Change(world);
            for (Block b : plate) {
                if (!plain(b)) {
                    continue;
                }
                // Read before set() turns the block to air; the falling block carries the original
                // data.
                BlockData data = b.getBlockData();
                if (!set(change, b, Material.AIR.createBlockData())) {
                    continue;
                }
                // A real falling block; when it lands, settle() places it as
                // a tracked change instead of letting the world place it.
                FallingBlock fb = world.spawn(b.getLocation().add(0.5, 0.0, 0.5),
                        FallingBlock.class, f -> {
                    f.setBlockData(data);
                    f.setDropItem(false);
                    f.setCancelDrop(true);
                    // Damage grows with fall distance at 2 per block, capped at ceilingDamage; 0
                    // turns hurting off.
                    f.setHurtEntities(ceilingDamage > 0);
                    f.setDamagePerBlock(2.0f);
                    f.setMaxDamage(ceilingDamage);
                    // Not saved with the chunk.
                    f.setPersistent(false);
                });
                // Registered after spawning. onLand and onGone ignore any falling block not in
                // this set.
                debris.add(fb.getUniqueId());
            }
            if (change.blocks.isEmpty()) {
                grade.missed();
                return;
            }
            watch(player, target.clone().add(0, 1, 0), 60, grade);
            world.playSound(near, Sound.BLOCK_STONE_BREAK, SoundCategory.BLOCKS, 1f, 0.5f);
            // No body guard: the ceiling is restored on the timer.
            change.guard = false;
            change.notBefore = Bukkit.getCurrentTick() + ceilingStays * 20L;
            change.center = near;
            // This change holds only the holes left in the ceiling. Each landed piece becomes its
            // own change through settle().
            add(change);
        }, 20L);
        return true;
    }

    /** The y of the first non-air block 2..8 above {@code y}, if it is plain
     * and has air beneath it; else -1. */
    private static int ceilingOver(World world, int x, int y, int z) {
        for (int yy = y + 2; yy <= y + 8; yy++) {
            if (!world.getType(x, yy, z).isAir()) {
                return plain(world.getBlockAt(x, yy, z))
                        && world.getType(x, yy - 1, z).isAir() ? yy : -1;
            }
        }
        return -1;
    }

    // -- Our debris never places itself: settle() puts it down as a change.

    @EventHandler(ignoreCancelled = true)
    public void onLand(EntityChangeBlockEvent event) {
        // debris.remove both tests and forgets the id, so whichever of onLand or onGone comes
        // first settles the piece and the other one returns early.
        if (!(event.getEntity() instanceof FallingBlock fb) || !debris.remove(fb.getUniqueId())) {
            return;
        }
        // Cancelled so the world never places the block itself; settle() places it as a tracked
        // change instead.
        event.setCancelled(true);
        settle(event.getBlock(), fb.getBlockData());
    }

    @EventHandler
    public void onGone(EntityRemoveFromWorldEvent event) {
        // Debris removed without an EntityChangeBlockEvent still settles.
        if (!(event.getEntity() instanceof FallingBlock fb) || !debris.remove(fb.getUniqueId())) {
            return;
        }
        Block cell = fb.getLocation().getBlock();
        if (!FearPlaces.open(cell.getType())) {
            cell = cell.getRelative(BlockFace.UP); // it hit something: ride above it
        }
        settle(cell, fb.getBlockData());
    }

    /** Places landed debris as a timed change, unless the cell is not open
     * or a living entity is in it. */
    private void settle(Block cell, BlockData data) {
        // When the cell is not open or holds a living entity, the piece is lost: its id is already
        // out of debris, so nothing settles it later.
        if (!FearPlaces.open(cell.getType()) || occupied(cell.getWorld(), BoundingBox.of(cell))) {
            return;
        }
        Change change = new Change(cell.getWorld());
        if (!set(change, cell, data)) {
            return;
        }
        // Settled pieces keep guard on, so they are not restored while a living entity stands in
        // them.
        change.notBefore = Bukkit.getCurrentTick() + ceilingStays * 20L;
        change.center = cell.getLocation().add(0.5, 0.5, 0.5);
        add(change);
    }

    // =====================================================================
    //  FLOOR — a square patch of floor drops away into a pit.
    // =====================================================================

    /** A patch of floor under or ahead of the player gives way. */
    public boolean floor(Player player) {
        if (!player.isOnGround()) {
            return false;
        }
        World world = player.getWorld();
        Location feet = player.getLocation();
        int bx = feet.getBlockX(), by = feet.getBlockY(), bz = feet.getBlockZ();
        if (!FearPlaces.open(world.getType(bx, by, bz)) || !world.getType(bx, by - 1, bz).isSolid()) {
            return false;
        }
        int size = floorSize;
        // Every size × size square that contains the player's block: with size 4 and bx = 10, ox
        // runs 7..10, giving 16 origins.
        List<int[]> starts = new ArrayList<>();
        for (int ox = bx - size + 1; ox <= bx; ox++) {
            for (int oz = bz - size + 1; oz <= bz; oz++) {
                starts.add(new int[]{ox, oz});
            }
        }
        // Prefer squares where the player is away from the edges.
        starts.sort(Comparator.comparingInt(s -> edge(s, bx, bz, size)));
        // Then a few squares ahead along the look direction.
        Vector look = FearPlaces.lookNow(player);
        // The three squares ahead are appended after the sorted ones and are tried only if none
        // around the player fits. They need not contain the player.
        for (int s = 1; s <= 3; s++) {
            // With size 4 and s = 1, the center lies 3 blocks along the look direction, and the
            // origin is 2 back from it on each axis.
            int cx = (int) Math.floor(feet.getX() + look.getX() * (s + size / 2.0));
            int cz = (int) Math.floor(feet.getZ() + look.getZ() * (s + size / 2.0));
            starts.add(new int[]{cx - size / 2, cz - size / 2});
        }
        int[] start = null;
        for (int[] s : starts) {
            if (fits(world, s[0], by, s[1])) {
                start = s;
                break;
            }
        }
        if (start == null) {
            return false;
        }
        // Warning first, the pit opens after floorWarnTicks.
        Gaze.Ticket ticket = Gaze.take();
        final int ox = start[0], oz = start[1];
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // Bit 0 picks the x side of the shallow corner and bit 1 the z side.
        int shape = rng.nextInt(4); // which corner is shallow...
        boolean two = rng.nextBoolean(); // ...and which neighbour of it
        Location heard = new Location(world, ox + size / 2.0, by, oz + size / 2.0);
        BlockData crust = world.getBlockAt(bx, by - 1, bz).getBlockData();
        world.playSound(heard, Sound.BLOCK_POINTED_DRIPSTONE_LAND, SoundCategory.BLOCKS,
                1f, 0.5f);
        world.playSound(heard, Sound.ENTITY_TURTLE_EGG_CRACK, SoundCategory.BLOCKS, 1f, 0.6f);
        world.spawnParticle(Particle.BLOCK, heard.clone().add(0, 0.1, 0),
                40, size / 3.0, 0.05, size / 3.0, 0, crust);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The ground may have changed since the check.
            if (!fits(world, ox, by, oz)) {
                ticket.missed();
                return;
            }
            Change change = new Change(world);
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    // From the bottom of the pit up to feet level.
                    for (int dy = pitDepth(i, j, size, floorDepth, shape, two); dy >= 0; dy--) {
                        Block cell = world.getBlockAt(ox + i, by - dy, oz + j);
                        if (dy == 0 && cell.getType().isAir()) {
                            continue; // the breathing space stays breathing space
                        }
                        set(change, cell, Material.AIR.createBlockData());
                    }
                }
            }
            if (change.blocks.isEmpty()) {
                ticket.missed();
                return;
            }
            world.playSound(heard, Sound.BLOCK_STONE_BREAK, SoundCategory.BLOCKS, 1f, 0.5f);
            world.playSound(heard, Sound.BLOCK_GRAVEL_BREAK, SoundCategory.BLOCKS, 1f, 0.6f);
            // Guard stays on, so the pit does not close while a living entity is inside it.
            change.notBefore = Bukkit.getCurrentTick() + floorMinSeconds * 20L;
            change.center = heard;
            // Items that fell into the pit are lifted back out on restore.
            change.itemsTo = heard.clone().add(0, 0.2, 0);
            add(change);
            // A player standing in the pit counts as having seen it.
            int pbx = player.getLocation().getBlockX(), pbz = player.getLocation().getBlockZ();
            if (player.getWorld() == world && ox <= pbx && pbx < ox + size
                    && oz <= pbz && pbz < oz + size) {
                ticket.seen();
            } else {
                watch(player, heard.clone().add(0, 0.3, 0), 60, ticket);
            }
        }, floorWarnTicks);
        return true;
    }

    /** Pit depth at cell (i, j): one corner is 1 deep, one neighbour of that
     * corner 2, every other cell {@code depth} (all capped at depth). */
    public static int pitDepth(int i, int j, int size, int depth, int shape, boolean two) {
        // Example: size 4, shape 3, two = true gives corner (3, 3) at depth 1, (2, 3) at depth 2,
        // and every other cell at depth. With depth 2, the neighbour equals the rest.
        int cornerX = (shape & 1) == 0 ? 0 : size - 1;
        int cornerZ = (shape & 2) == 0 ? 0 : size - 1;
        if (i == cornerX && j == cornerZ) {
            return Math.min(1, depth);
        }
        // The corner's neighbour along x or along z.
        int mx = two ? cornerX + (cornerX == 0 ? 1 : -1) : cornerX;
        int mz = two ? cornerZ : cornerZ + (cornerZ == 0 ? 1 : -1);
        return i == mx && j == mz ? Math.min(2, depth) : depth;
    }

    /** On how many axes the player's block lies on the square's edge. */
    private static int edge(int[] start, int bx, int bz, int size) {
        // With size 2 every cell is an edge on both axes, so every start scores 2 and the sort
        // keeps the original order.
        int d = 0;
        int lx = bx - start[0], lz = bz - start[1];
        if (lx == 0 || lx == size - 1) d++;
        if (lz == 0 || lz == size - 1) d++;
        return d;
    }

    /**
     * Uses the floorSize field, so it must match the size floor() used. Every cell needs an open
     * feet block with air above, no ledger entry, and floorDepth diggable blocks below.
     */
    private boolean fits(World world, int ox, int by, int oz) {
        for (int i = 0; i < floorSize; i++) {
            for (int j = 0; j < floorSize; j++) {
                int x = ox + i, z = oz + j;
                if (!FearPlaces.open(world.getType(x, by, z))
                        || !world.getType(x, by + 1, z).isAir()) {
                    return false;
                }
                if (BlockLedger.has(world.getBlockAt(x, by, z))) {
                    return false; // already changed
                }
                for (int dy = 1; dy <= floorDepth; dy++) {
                    if (!diggable(world.getBlockAt(x, by - dy, z))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    // =====================================================================
    //  WALL DOOR — once the player turns away, an opening ahead is filled
    //  with wall and a closed door.
    // =====================================================================

    /** An opening across the way: center column, width to each side, height
     * and the wall blocks to fill it with. */
    private record Plane(int x, int y, int z, BlockFace along, int left, int right, int height, BlockData[] wall) {}

    /** Walls up an opening ahead of the player with a closed door in it. */
    public boolean wallDoor(Player player) {
        // A tie between |x| and |z| goes to the z axis.
        Vector look = FearPlaces.lookNow(player);
        // The cardinal direction the player faces.
        BlockFace toward = Math.abs(look.getX()) > Math.abs(look.getZ())
                ? (look.getX() > 0 ? BlockFace.EAST : BlockFace.WEST)
                : (look.getZ() > 0 ? BlockFace.SOUTH : BlockFace.NORTH);
        World world = player.getWorld();
        Location feet = player.getLocation();
        int fy = feet.getBlockY();
        if (!FearPlaces.open(world.getType(feet.getBlockX(), fy, feet.getBlockZ()))
                || !world.getType(feet.getBlockX(), fy - 1, feet.getBlockZ()).isSolid()) {
            return false;
        }
        Plane plane = null;
        // Nearest distance first; the loop stops at the first valid opening.
        for (int ahead = wallDistance[0]; ahead <= wallDistance[1] && plane == null; ahead++) {
            plane = plane(world, feet.getBlockX() + toward.getModX() * ahead, fy,
                    feet.getBlockZ() + toward.getModZ() * ahead, toward);
        }
        if (plane == null) {
            return false;
        }
        // Door sounds from behind the player to make them turn around.
        Location shut = feet.clone().subtract(look.clone().multiply(6));
        player.playSound(shut, Sound.BLOCK_WOODEN_DOOR_CLOSE, SoundCategory.BLOCKS, 1f, 0.7f);
        player.playSound(shut, Sound.ENTITY_ZOMBIE_ATTACK_WOODEN_DOOR,
                SoundCategory.HOSTILE, 0.5f, 0.6f);

        final Plane pane = plane;
        final org.bukkit.util.Vector away = new org.bukkit.util.Vector(toward.getModX(), 0, toward.getModZ());
        // Build once the player has turned their back on the opening.
        Gaze.Ticket ticket = Gaze.take();
        final BukkitTask[] me = new BukkitTask[1];
        int[] elapsed = {0};
        me[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            elapsed[0] += 2;
            if (!player.isOnline() || player.isDead() || player.getWorld() != world
                    || elapsed[0] > wallWatchSeconds * 20) {
                me[0].cancel();
                ticket.missed();
                return;
            }
            // Keeps waiting until the look points clearly back against the facing direction.
            if (FearPlaces.lookNow(player).dot(away) > -0.2) {
                return;
            }
            me[0].cancel();
            // Signed distance from the player to the opening along the facing. A value below 2
            // means too close, or negative once the player is past it.
            double toOpening = (pane.x() + 0.5 - player.getX()) * pane.along().getModX()
                    + (pane.z() + 0.5 - player.getZ()) * pane.along().getModZ();
            if (toOpening < 2) {
                // Too close to the opening, or already past it.
                ticket.missed();
                return;
            }
            if (build(world, pane)) {
                // A point 0.6 blocks in front of the wall on the player's side, watched for the
                // whole wallStays.
                watch(player, new Location(world, pane.x() + 0.5 - pane.along().getModX() * 0.6,
                                pane.y() + 1, pane.z() + 0.5 - pane.along().getModZ() * 0.6),
                        wallStays * 20, ticket);
            } else {
                ticket.missed();
            }
        }, 2L, 2L);
        return true;
    }

    /** The opening at the given column, facing {@code along}: height 2..5
     * under an occluding top, bounded by walls within 3 blocks to each side. */
    private Plane plane(World world, int sx, int fy, int sz, BlockFace along) {
        // along turned 90 degrees: EAST (1, 0) gives (0, 1), i.e. south.
        int px = -along.getModZ(), pz = along.getModX(); // across-direction
        // The center column: open at the feet, air above, sealed on top.
        int h = 0;
        // h counts the open feet block plus the air above it, stopping at 6.
        while (h < 6 && (h == 0 ? FearPlaces.open(world.getType(sx, fy, sz))
                : world.getType(sx, fy + h, sz).isAir())) {
            h++;
        }
        if (h < 2 || h > 5 || !world.getType(sx, fy + h, sz).isOccluding()) {
            return null;
        }
        // Each side must reach a full wall; openings wider than wallMaxWidth
        // are skipped.
        int left = side(world, sx, fy, sz, -px, -pz, h);
        int right = side(world, sx, fy, sz, px, pz, h);
        if (left < 0 || right < 0 || left + right + 1 > wallMaxWidth) {
            return null;
        }
        for (int i = -left; i <= right; i++) {
            int x = sx + px * i, z = sz + pz * i;
            if (!world.getType(x, fy - 1, z).isSolid()
                    || !world.getType(x, fy + h, z).isOccluding()) {
                return null;
            }
            for (int dy = 0; dy < h; dy++) {
                Material m = world.getType(x, fy + dy, z);
                if (dy == 0 ? !FearPlaces.open(m) : !m.isAir()) {
                    return null;
                }
                if (BlockLedger.has(world.getBlockAt(x, fy + dy, z))) {
                    return null;
                }
            }
        }
        // The first wall column on the left side; its blocks become the fill pattern.
        int nx = sx - px * (left + 1), nz = sz - pz * (left + 1);
        BlockData[] pattern = new BlockData[h];
        BlockData face = world.getBlockAt(nx, fy, nz).getBlockData();
        for (int dy = 0; dy < h; dy++) {
            Block b = world.getBlockAt(nx, fy + dy, nz);
            // Copy the wall beside the opening; non-occluding blocks use the
            // bottom block instead.
            pattern[dy] = b.getType().isOccluding() ? b.getBlockData() : face;
        }
        return new Plane(sx, fy, sz, along, left, right, h, pattern);
    }

    /**
     * Returns how many open columns lie before a column that occludes over the full height h,
     * within 3 blocks. A wall at i = 1 gives 0. Returns -1 when there is no wall within 3 or a
     * feet block is not open.
     */
    private static int side(World world, int sx, int fy, int sz, int px, int pz, int h) {
        for (int i = 1; i <= 3; i++) {
            int x = sx + px * i, z = sz + pz * i;
            boolean solid = true;
            for (int dy = 0; dy < h && solid; dy++) {
                solid = world.getType(x, fy + dy, z).isOccluding();
            }
            if (solid) {
                return i - 1;
            }
            if (!FearPlaces.open(world.getType(x, fy, z))) {
                return -1; // blocked before reaching a wall
            }
        }
        return -1;
    }

    private boolean build(World world, Plane pane) {
        int px = -pane.along().getModZ(), pz = pane.along().getModX();
        // Covers every column from -left to right over the full height. Any living entity inside
        // cancels the build.
        if (occupied(world, new BoundingBox(
                Math.min(pane.x() - px * pane.left(), pane.x() + px * pane.right()), pane.y(),
                Math.min(pane.z() - pz * pane.left(), pane.z() + pz * pane.right()),
                Math.max(pane.x() - px * pane.left(), pane.x() + px * pane.right()) + 1, pane.y() + pane.height(),
                Math.max(pane.z() - pz * pane.left(), pane.z() + pz * pane.right()) + 1))) {
            return false;
        }
        // The center column must still be clear.
        if (!FearPlaces.open(world.getType(pane.x(), pane.y(), pane.z()))
                || !world.getType(pane.x(), pane.y() + 1, pane.z()).isAir()) {
            return false;
        }
        Change change = new Change(world);
        for (int i = -pane.left(); i <= pane.right(); i++) {
            int x = pane.x() + px * i, z = pane.z() + pz * i;
            for (int dy = 0; dy < pane.height(); dy++) {
                Block b = world.getBlockAt(x, pane.y() + dy, z);
                if (dy == 0 ? !FearPlaces.open(b.getType()) : !b.getType().isAir()) {
                    // Skipped cells are not part of the change and are left alone on restore.
                    continue; // already filled
                }
                BlockData data = pane.wall()[dy];
                // A closed spruce door in the two lowest blocks of the center
                // column, facing the player.
                if (i == 0 && dy < 2) {
                    Door door = (Door) Material.SPRUCE_DOOR.createBlockData();
                    // Facing back toward the player.
                    door.setFacing(pane.along().getOppositeFace());
                    door.setHalf(dy == 0 ? Bisected.Half.BOTTOM : Bisected.Half.TOP);
                    door.setHinge(Door.Hinge.LEFT);
                    door.setOpen(false);
                    data = door;
                }
                set(change, b, data);
            }
        }
        if (change.blocks.isEmpty()) {
            return false;
        }
        change.notBefore = Bukkit.getCurrentTick() + wallStays * 20L;
        // The restore waits while any player is within wallFar of the center.
        change.far = wallFar;
        change.center = new Location(world, pane.x() + 0.5, pane.y() + 1, pane.z() + 0.5);
        add(change);
        return true;
    }

    // =====================================================================
    //  FIRE — one or two flames ahead, then gone.
    // =====================================================================

    /** Lights one, sometimes two, flames ahead of the player. */
    public boolean fire(Player player) {
        Location spot = FearPlaces.ahead(player, fireDistance[0], fireDistance[1], 25, 8);
        if (spot == null) {
            return false;
        }
        World world = player.getWorld();
        // Keep the fire from spreading.
        Integer spread = world.getGameRuleValue(GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER);
        if (spread == null || spread != 0) {
            world.setGameRule(GameRules.FIRE_SPREAD_RADIUS_AROUND_PLAYER, 0);
        }
        Change change = new Change(world);
        lightAt(change, spot.getBlock());
        if (change.blocks.isEmpty()) {
            return false; // nothing could be lit
        }
        // Sometimes a second flame right beside the first.
        if (ThreadLocalRandom.current().nextBoolean()) {
            org.bukkit.util.Vector right = FearPlaces.sideways(player);
            lightAt(change, spot.getBlock().getRelative((int) Math.round(right.getX()), 0,
                    (int) Math.round(right.getZ())));
        }
        world.playSound(spot, Sound.ITEM_FIRECHARGE_USE, SoundCategory.BLOCKS, 0.9f, 0.8f);
        world.playSound(spot, Sound.BLOCK_FIRE_AMBIENT, SoundCategory.BLOCKS, 1f, 1f);
        change.guard = false;
        change.notBefore = Bukkit.getCurrentTick() + between(fireSeconds) * 20L;
        change.center = spot;
        add(change);
        watch(player, spot.clone().add(0, 0.4, 0), 60, Gaze.take());
        return true;
    }

    private void lightAt(Change change, Block target) {
        if (!FearPlaces.open(target.getType()) || !target.getRelative(BlockFace.DOWN).getType().isSolid()) {
            return;
        }
        // Any entity blocks the flame, not only living ones.
        if (!target.getWorld().getNearbyEntities(BoundingBox.of(target)).isEmpty()) {
            return; // somebody stands there
        }
        set(change, target, Material.FIRE.createBlockData());
    }

    // =====================================================================
    //  DOOR VANISHES — a wooden door the player looks at turns into wall
    //  once they come near.
    // =====================================================================

    /** A door that was there is now a wall. */
    public boolean doorVanish(Player player) {
        World world = player.getWorld();
        Location feet = player.getLocation();
        Block door = null;
        double best = Double.MAX_VALUE;
        // With vanishNear 4 this is 6² = 36, so doors closer than 6 blocks are never chosen.
        double minSq = (vanishNear + 2) * (vanishNear + 2); // never a door right beside them
        int bx = feet.getBlockX(), fy = feet.getBlockY(), bz = feet.getBlockZ();
        // Scans (2 × range + 1)² columns at three heights: range 12 gives 625 × 3 = 1875 blocks.
        for (int x = bx - vanishRange; x <= bx + vanishRange; x++) {
            for (int z = bz - vanishRange; z <= bz + vanishRange; z++) {
                for (int y = fy - 1; y <= fy + 1; y++) {
                    // Wooden doors only, crimson excluded.
                    if (!Tag.WOODEN_DOORS.isTagged(world.getType(x, y, z))
                            || world.getType(x, y, z) == Material.CRIMSON_DOOR) {
                        continue;
                    }
                    Block candidate = world.getBlockAt(x, y, z);
                    // Bottom halves only, so each door is counted once.
                    if (!(candidate.getBlockData() instanceof Door data)
                            || data.getHalf() != Bisected.Half.BOTTOM) {
                        continue;
                    }
                    double d = candidate.getLocation().add(0.5, 0.0, 0.5).distanceSquared(feet);
                    if (d < minSq || d >= best
                            || !FearPlaces.looking(player, candidate.getLocation().add(0.5, 1, 0.5), 50)
                            || closet(world, candidate, data.getFacing())
                            || BlockLedger.has(candidate)) {
                        continue;
                    }
                    // Only doors set in a wall can be walled over.
                    if (wallBeside(world, candidate, data.getFacing()) != null) {
                        best = d;
                        door = candidate;
                    }
                }
            }
        }
        if (door == null) {
            return false;
        }
        final Block found = door;
        Location at = found.getLocation().add(0.5, 0, 0.5);
        // Wait until the player is near, looking at the door, with a clear line.
        Gaze.Ticket ticket = Gaze.take();
        final BukkitTask[] me = new BukkitTask[1];
        int[] watched = {0};
        me[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Four ticks per run, matching the 4-tick period.
            watched[0] += 4;
            if (!player.isOnline() || player.isDead() || player.getWorld() != world
                    || watched[0] > vanishWatchSeconds * 20
                    || !world.isChunkLoaded(found.getX() >> 4, found.getZ() >> 4)
                    || player.getLocation().distanceSquared(at) > 48 * 48) {
                me[0].cancel();
                ticket.missed();
                return;
            }
            if (!(found.getBlockData() instanceof Door data)) {
                me[0].cancel();
                ticket.missed(); // the door is gone
                return;
            }
            // Horizontal distance only; height is ignored.
            if (Math.hypot(player.getX() - at.getX(), player.getZ() - at.getZ()) > vanishNear) {
                return;
            }
            if (!FearPlaces.looking(player, at.clone().add(0, 1, 0), Gaze.seenDegrees() + 10)) {
                return;
            }
            // Check the line of sight to the door's side facing the player.
            BlockFace facing = data.getFacing();
            // Which side of the door plane the player is on. The line of sight is tested to a
            // point 0.7 blocks out on that side, at y + 1.
            double side = (player.getX() - at.getX()) * facing.getModX()
                    + (player.getZ() - at.getZ()) * facing.getModZ() >= 0 ? 0.7 : -0.7;
            if (!Gaze.clear(player, at.clone().add(facing.getModX() * side, 1,
                    facing.getModZ() * side))) {
                return;
            }
            me[0].cancel();
            Block top = found.getRelative(BlockFace.UP);
            // The wall is looked up again when the door is replaced: twin[0] fills the bottom half
            // and twin[1] the top.
            BlockData[] twin = wallBeside(world, found, data.getFacing());
            if (twin == null || occupied(world, BoundingBox.of(found, top))) {
                ticket.missed();
                return;
            }
            Change change = new Change(world);
            set(change, found, twin[0]);
            set(change, top, twin[1]);
            if (change.blocks.isEmpty()) {
                ticket.missed();
                return;
            }
            change.notBefore = Bukkit.getCurrentTick() + vanishStays * 20L;
            change.far = vanishFar;
            change.center = at;
            // Restore only while nobody is watching this point...
            change.look = at.clone().add(0, 1, 0);
            // ...until capAt, after which it is restored anyway.
            change.capAt = change.notBefore + vanishStays * 20L;
            add(change);
            world.playSound(at, Sound.BLOCK_STONE_PLACE, SoundCategory.BLOCKS, 1f, 0.6f);
            world.playSound(at, Sound.BLOCK_WOODEN_DOOR_CLOSE, SoundCategory.BLOCKS, 0.6f, 0.5f);
            ticket.seen();
        }, 4L, 4L);
        return true;
    }

    private static boolean closet(World world, Block door, BlockFace facing) {
        // A hiding-spot marker under either side of the door marks a closet.
        Material marker = Hiding.current != null ? Hiding.current.marker() : Material.STRIPPED_BIRCH_WOOD;
        return world.getType(door.getX() + facing.getModX(), door.getY() - 1,
                door.getZ() + facing.getModZ()) == marker
                || world.getType(door.getX() - facing.getModX(), door.getY() - 1,
                door.getZ() - facing.getModZ()) == marker;
    }

    /** The wall beside the door (occluding bottom and top), or null if
     * neither side has one. */
    private static BlockData[] wallBeside(World world, Block door, BlockFace facing) {
        // The +1 side is tried first. A side counts only when both its bottom and top blocks
        // occlude.
        int px = -facing.getModZ(), pz = facing.getModX();
        for (int side : new int[]{1, -1}) {
            Block bottom = world.getBlockAt(door.getX() + px * side, door.getY(), door.getZ() + pz * side);
            Block top = bottom.getRelative(BlockFace.UP);
            if (bottom.getType().isOccluding() && top.getType().isOccluding()) {
                return new BlockData[]{bottom.getBlockData(), top.getBlockData()};
            }
        }
        return null;
    }

    // =====================================================================
    //  COBWEBS — a few cobwebs appear ahead.
    // =====================================================================

    /** Places a few cobwebs in the air around a spot ahead of the player. */
    public boolean cobwebs(Player player) {
        Location center = FearPlaces.ahead(player, webDistance[0], webDistance[1], 30, 8);
        if (center == null) {
            return false;
        }
        World world = player.getWorld();
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        int want = Math.max(1, between(webCount));
        Change change = new Change(world);
        // At most want × 4 tries, so want 5 gives 20. Cells lie in a 3 × 3 block area around the
        // center, 0..2 above it.
        for (int tries = 0; tries < want * 4 && change.blocks.size() < want; tries++) {
            Block cell = world.getBlockAt(center.getBlockX() + rng.nextInt(-1, 2),
                    center.getBlockY() + rng.nextInt(0, 3),
                    center.getBlockZ() + rng.nextInt(-1, 2));
            if (!cell.getType().isAir() || occupied(world, BoundingBox.of(cell))) {
                continue;
            }
            set(change, cell, Material.COBWEB.createBlockData());
        }
        if (change.blocks.isEmpty()) {
            return false;
        }
        world.playSound(center, Sound.ENTITY_SPIDER_AMBIENT, SoundCategory.HOSTILE, 0.7f, 0.7f);
        // Restored on the timer even if someone stands in them.
        change.guard = false;
        change.notBefore = Bukkit.getCurrentTick() + webSeconds * 20L;
        change.center = center;
        add(change);
        watch(player, center.clone().add(0, 1, 0), 60, Gaze.take());
        return true;
    }

    // =====================================================================
    //  the ledger of fear
    // =====================================================================

    private static boolean diggable(Block b) {
        // Bedrock can be dug for the pit even though plain() refuses it.
        if (b.getType() == Material.BEDROCK) {
            // Bedrock counts only when supported below and not already ours.
            return b.getRelative(BlockFace.DOWN).getType().isOccluding()
                    && !BlockLedger.has(b);
        }
        return plain(b);
    }

    /** Safe to remove and put back: occluding, not bedrock, barrier or red
     * concrete, not the hiding-spot marker, and not in the ledger. */
    private static boolean plain(Block b) {
        Material type = b.getType();
        if (!type.isOccluding() || type == Material.BEDROCK || type == Material.BARRIER
                || type == Material.RED_CONCRETE) {
            return false;
        }
        if (Hiding.current != null && type == Hiding.current.marker()) {
            return false; // hiding-spot marker
        }
        return !BlockLedger.has(b);
    }

    private static boolean occupied(World world, BoundingBox box) {
        return !world.getNearbyEntities(box, entity -> entity instanceof LivingEntity).isEmpty();
    }

    /**
     * Order matters: a block already in the ledger is refused with nothing changed, and the old
     * data is recorded before setBlockData overwrites it. Physics is off, so neighbours are not
     * updated by the swap.
     */
    private static boolean set(Change change, Block block, BlockData data) {
        if (BlockLedger.has(block)) {
            return false; // already changed
        }
        // Record in the ledger before touching the block.
        BlockLedger.keep(block, SAFETY_MS);
        change.blocks.add(block);
        change.before.add(block.getBlockData());
        block.setBlockData(data, false);
        return true;
    }

    /**
     * The one-second restore timer starts only when there is a pending change.
     */
    private void add(Change change) {
        changes.add(change);
        if (task == null) {
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
        }
    }

    private void tick() {
        long now = Bukkit.getCurrentTick();
        Iterator<Change> it = changes.iterator();
        while (it.hasNext()) {
            Change change = it.next();
            if (now < change.notBefore) {
                continue;
            }
            Location anchor = change.center;
            // When the center's chunk is unloaded, restore() puts back whatever blocks are in
            // loaded chunks and the change is dropped either way.
            if (!change.world.isChunkLoaded(anchor.getBlockX() >> 4, anchor.getBlockZ() >> 4)) {
                restore(change); // chunk unloaded: drop the change
                it.remove();
                continue;
            }
            // With players near, wait; with a look point, wait only while
            // someone watches it and capAt has not passed.
            if (change.far > 0) {
                Collection<Player> near = anchor.getNearbyPlayers(change.far);
                final boolean expired = now >= change.capAt;
                // Wait while players are near and either there is no look point, or capAt has not
                // passed and someone is watching it. Once capAt passes, a change with a look point
                // is restored even with players near.
                if (!near.isEmpty() && (change.look == null || !expired && !unwatched(near, change.look))) {
                    continue;
                }
            }
            // Never restore blocks into a living entity.
            if (change.guard && occupied(change.world, box(change))) {
                continue;
            }
            restore(change);
            it.remove();
        }
        // With nothing pending, the timer stops until the next add().
        if (changes.isEmpty() && task != null) {
            task.cancel();
            task = null;
        }
    }

    private static boolean unwatched(Collection<Player> players, Location look) {
        for (Player player : players) {
            if (FearPlaces.looking(player, look, Gaze.seenDegrees() + 10)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for an empty change. Every change that reaches add() has at least one block, so
     * pending changes always get a box.
     */
    private static BoundingBox box(Change change) {
        BoundingBox box = null;
        for (Block b : change.blocks) {
            box = box == null ? BoundingBox.of(b) : box.union(BoundingBox.of(b));
        }
        return box;
    }

    private static void restore(Change change) {
        if (change.itemsTo != null) {
            // Move items inside the changed blocks out before filling them.
            for (Entity entity : change.world.getNearbyEntities(box(change),
                    other -> other instanceof Item)) {
                entity.teleport(change.itemsTo);
            }
        }
        // Restore bottom-up.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < change.blocks.size(); i++) {
            order.add(i);
        }
        // Indices are sorted rather than blocks, so each block keeps its matching entry in before.
        // The lowest y goes back first.
        order.sort(Comparator.comparingInt(i -> change.blocks.get(i).getY()));
        for (int i : order) {
            Block block = change.blocks.get(i);
            // A block in an unloaded chunk is neither put back nor cleared from the ledger here.
            if (!change.world.isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) {
                continue; // skip blocks in unloaded chunks
            }
            block.setBlockData(change.before.get(i), false);
            BlockLedger.done(block);
        }
    }

    /** Restores pending changes in loaded chunks and removes our falling
     * debris. */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Only changes whose center chunk is loaded are restored. The list is cleared either way.
        for (Change change : changes) {
            if (change.world.isChunkLoaded(change.center.getBlockX() >> 4, change.center.getBlockZ() >> 4)) {
                restore(change);
            }
        }
        changes.clear();
        // Forgotten before removal, so onGone does not settle it as a new change.
        List<UUID> falling = new ArrayList<>(debris);
        debris.clear();
        for (UUID uid : falling) {
            // Returns null for an entity that is no longer loaded; such debris is simply
            // forgotten.
            Entity s = Bukkit.getEntity(uid);
            if (s != null) {
                s.remove();
            }
        }
    }

    /** Number of pending changes. */
    public int open() {
        return changes.size();
    }
}
