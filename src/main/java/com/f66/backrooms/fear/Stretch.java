/*
 * Makes a wall ahead of a player appear to stretch away down a corridor, shown to that player
 * alone. play() needs a near-level view along one of four axes and a wall within wallDistance
 * blocks ahead, with a solid floor and a low ceiling in front of it. It hides the wall and the
 * space behind it with fake air block changes, then spawns player-only BlockDisplays copying the
 * frame and the wall face. Two ticks later the frame pieces stretch along the axis while the wall
 * pieces slide forward by length; after holdTicks more they are removed and the real blocks are
 * resent. A Gaze ticket learns whether the player looked at the wall face.
 */
package com.f66.backrooms.fear;

import com.f66.backrooms.entity.EntitySpawner;

import io.papermc.paper.math.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public final class Stretch {

    private final JavaPlugin plugin;

    // configurabile
    private int length = 8;
    private int stretchTicks = 50;
    private int holdTicks = 40;
    /**
     * Minimum and maximum distance, in blocks, from the player's block to the wall.
     */
    private int[] wallDistance = {5, 22};

    public Stretch(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadConfig(ConfigurationSection nested) {
        if (nested == null) {
            return;
        }
        // Clamped to the range 3 to 16.
        length = Math.max(3, Math.min(16, nested.getInt("length", 8)));
        stretchTicks = Math.max(10, nested.getInt("stretch_ticks", 50));
        holdTicks = Math.max(0, nested.getInt("hold_ticks", 40));
        List<Integer> dist = nested.getIntegerList("wall_distance");
        // Only an exact pair is used, and it is sorted so the order in the config does not matter.
        if (dist.size() == 2) {
            wallDistance = new int[]{Math.min(dist.get(0), dist.get(1)),
                            Math.max(dist.get(0), dist.get(1))};
        }
    }

    /** -1 se non e' un asse: 0=est(+X) 1=ovest(-X) 2=sud(+Z) 3=nord(-Z). */
    public static int axis(float yaw, double tolerance) {
        // Normalises yaw to [0,360). Each test measures the angular gap to i*90 in the range
        // -180..180, and snap maps yaw 0 to south, 90 to west, 180 to north and 270 to east.
        // Example: yaw -80 becomes 280; at i=3, (280-270+540)%360-180 = 10, which is within 35, so
        // the result is 0 (east).
        double yaw0 = ((yaw % 360) + 360) % 360;
        int[] snap = {2, 1, 3, 0};
        for (int i = 0; i < 4; i++) {
            if (Math.abs((yaw0 - i * 90 + 540) % 360 - 180) <= tolerance) {
                return snap[i];
            }
        }
        return -1;
    }

    /** Carta pescata: se il sito non va, riprova ogni 5 tick fino a Gaze.waitTicks(). */
    public boolean card(Player player) {
        // The ticket is taken before the first try and shared with every retry.
        Gaze.Ticket ticket = Gaze.take();
        if (play(player, ticket)) {
            return true;
        }
        World world = player.getWorld();
        // Single-element arrays let the lambda keep a counter and cancel its own task.
        int[] elapsed = {0};
        final BukkitTask[] bind = new BukkitTask[1];
        // Returns true even though later retries may fail; that outcome goes to the ticket as
        // missed.
        bind[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            elapsed[0] += 5;
            if (!player.isOnline() || player.isDead() || player.getWorld() != world
                    || elapsed[0] > Gaze.waitTicks()) {
                bind[0].cancel();
                ticket.missed();
            } else if (play(player, ticket)) {
                bind[0].cancel();
            }
        }, 5L, 5L);
        return true;
    }

    /**
     * Plays once with no ticket, so play takes its own.
     */
    public boolean run(Player player) {
        return play(player, null);
    }

    /** Esegue ora se il sito lo consente; il ticket (opzionale) lega la lettura. */
    private boolean play(Player player, Gaze.Ticket ticket) {
        Location floor = player.getLocation();
        if (Math.abs(floor.getPitch()) > 30) {
            return false;
        }
        int axis = axis(floor.getYaw(), 35);
        if (axis < 0) {
            return false;
        }
        // (dx,dz) is one block in the facing direction; (px,pz) is that direction turned a quarter
        // to the right, so facing east (1,0) gives (0,1), south.
        int dx = axis == 0 ? 1 : axis == 1 ? -1 : 0;
        int dz = axis == 2 ? 1 : axis == 3 ? -1 : 0;
        int px = -dz;
        int pz = dx; // laterale

        World world = player.getWorld();
        Block start = floor.getBlock();
        int baseY = start.getY();

        // Cerca un muro alla giusta distanza.
        int dist = 1;
        // Stops at the first block whose feet or head space is solid. If none is found within the
        // maximum, dist ends at max+1 and is rejected; a wall 3 blocks away also fails when the
        // minimum is 5.
        for (; dist <= wallDistance[1]; dist++) {
            Block ahead = start.getRelative(dx * dist, 0, dz * dist);
            if (!ahead.isPassable() || !ahead.getRelative(0, 1, 0).isPassable()) {
                break; // bloccato
            }
        }
        if (dist < wallDistance[0] || dist > wallDistance[1]) {
            return false;
        }
        // The wall block, and the last free block in front of it.
        int wallX = start.getX() + dx * dist;
        int wallZ = start.getZ() + dz * dist;
        int innerX = wallX - dx;
        int innerZ = wallZ - dz;

        if (!world.getBlockAt(innerX, baseY - 1, innerZ).getType().isSolid()) {
            return false;
        }
        // Finds the first non-passable block above the inner block, starting at baseY+2; if all of
        // baseY+2 to baseY+5 are open, the site is rejected.
        int ceiling = baseY + 2;
        while (ceiling <= baseY + 5 && world.getBlockAt(innerX, ceiling, innerZ).isPassable()) {
            ceiling++;
        }
        if (ceiling > baseY + 5) {
            return false; // soffitto alto
        }
        // Widens by up to two blocks on each side while the two-high space beside the inner block
        // is free; the frame sits one block beyond each side.
        int extraRight = 0;
        int extraLeft = 0;
        while (extraRight < 2 && corridorFree(world, innerX + px * (extraRight + 1),
                baseY, innerZ + pz * (extraRight + 1))) {
            extraRight++;
        }
        while (extraLeft < 2 && corridorFree(world, innerX - px * (extraLeft + 1),
                baseY, innerZ - pz * (extraLeft + 1))) {
            extraLeft++;
        }

        List<BlockDisplay> built = new ArrayList<>();
        Map<BlockDisplay, Boolean> ownsWall = new HashMap<>();
        Map<Position, BlockData> hidden = new HashMap<>();

        // Al player il muro e il tratto dietro di esso appaiono come aria.
        BlockData air = Material.AIR.createBlockData();
        // Box of fake air from the wall through length blocks behind it, across the framed width,
        // from below the floor to the ceiling. With length 8, no widening and ceiling baseY+2,
        // that is 9*3*4 = 108 positions.
        for (int fwd = 0; fwd <= length; fwd++) {
            for (int side = -extraLeft - 1; side <= extraRight + 1; side++) {
                for (int y = baseY - 1; y <= ceiling; y++) {
                    hidden.put(Position.block(wallX + dx * fwd + px * side, y, wallZ + dz * fwd + pz * side), air);
                }
            }
        }

        Block eye = player.getEyeLocation().getBlock();
        // Copies the light at the player's eyes so the displays keep that brightness instead of
        // taking light from their own position.
        Display.Brightness light = new Display.Brightness(eye.getLightFromBlocks(), eye.getLightFromSky());

        // 1) Cornice: bordi laterali, pavimento e soffitto del corridoio
        for (int side = -extraLeft - 1; side <= extraRight + 1; side++) {
            for (int y = baseY - 1; y <= ceiling; y++) {
                boolean edge = side == -extraLeft - 1 || side == extraRight + 1;
                boolean frame = edge || y == baseY - 1 || y == ceiling;
                if (!frame) {
                    continue;
                }
                Block src = world.getBlockAt(innerX + px * side, y, innerZ + pz * side);
                if (src.isPassable()) {
                    continue;
                }
                BlockDisplay d = display(player, world, wallX + px * side, y, wallZ + pz * side,
                        src.getBlockData(), light, dx, dz, true);
                built.add(d);
                ownsWall.put(d, true);
            }
        }
        // 2) Colonna frontale
        for (int side = -extraLeft; side <= extraRight; side++) {
            for (int y = baseY; y < ceiling; y++) {
                Block src = world.getBlockAt(wallX + px * side, y, wallZ + pz * side);
                BlockData data = src.isPassable() ? world.getBlockAt(wallX, baseY, wallZ).getBlockData()
                        : src.getBlockData();
                BlockDisplay d = display(player, world, wallX + px * side, y, wallZ + pz * side,
                        data, light, dx, dz, false);
                built.add(d);
                ownsWall.put(d, false);
            }
        }
        // 3) Il muro sparisce solo per questo player, fino al ripristino.
        player.sendMultiBlockChange(hidden);

        // Controlla ogni 2 tick se il player guarda il muro.
        Gaze.Ticket grade = ticket != null ? ticket : Gaze.take();
        Gaze.Watch watch = new Gaze.Watch(false);
        // Centre of the inner block, one above the floor, used as the point the player must look
        // at.
        Location face = new Location(world, innerX + 0.5, baseY + 1, innerZ + 0.5);

        int[] elapsed = {0};
        final BukkitTask[] verify = new BukkitTask[1];
        verify[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            elapsed[0] += 2;
            if (player.isOnline() && player.getWorld() == world) {
                watch.check(player, face);
            }
            // Ends at the same total as the cleanup delay, or as soon as the wall is seen, and
            // reports once.
            if (elapsed[0] >= 2 + stretchTicks + holdTicks || watch.seen()) {
                verify[0].cancel();
                grade.end(watch.seen());
            }
        }, 2L, 2L);
        player.playSound(player.getLocation(), Sound.BLOCK_PORTAL_AMBIENT, SoundCategory.AMBIENT, 0.25f, 0.5f);
        // Starts interpolation a short delay after spawning, so the displays animate from the
        // transforms set at spawn.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (BlockDisplay d : built) {
                if (!d.isValid()) {
                    continue;
                }
                boolean wall = ownsWall.getOrDefault(d, false);
                d.setInterpolationDelay(0);
                d.setInterpolationDuration(stretchTicks);
                d.setTransformation(target(dx, dz, wall, length));
            }
        }, 2L);

        // Removes the displays and resends the real block data, only for chunks that are loaded;
        // >>4 turns block coordinates into chunk coordinates, so x=-17 gives -2.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (BlockDisplay d : built) {
                d.remove();
            }
            if (player.isOnline() && player.getWorld() == world) {
                Map<Position, BlockData> back = new HashMap<>();
                for (Position pos : hidden.keySet()) {
                    if (world.isChunkLoaded(pos.blockX() >> 4, pos.blockZ() >> 4)) {
                        back.put(pos, world.getBlockAt(pos.blockX(), pos.blockY(), pos.blockZ()).getBlockData());
                    }
                }
                player.sendMultiBlockChange(back);
                player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, SoundCategory.AMBIENT, 0.8f, 0.8f);
            }
        }, 2L + stretchTicks + holdTicks);
        return true;
    }

    /**
     * Needs both the feet block and the head block to be passable.
     */
    private static boolean corridorFree(World world, int x, int y, int z) {
        return world.getBlockAt(x, y, z).isPassable() && world.getBlockAt(x, y + 1, z).isPassable();
    }

    /**
     * Spawned hidden, non-persistent and shown only to this player. Frame pieces start almost flat
     * along the axis (0.01), while wall pieces start unmoved.
     */
    private BlockDisplay display(Player player, World world, int x, int y, int z,
            BlockData data, Display.Brightness brightness, int dx, int dz, boolean wall) {
        BlockDisplay d = world.spawn(new Location(world, x, y, z), BlockDisplay.class, ent -> {
            ent.setBlock(data);
            ent.setBrightness(brightness);
            ent.setPersistent(false);
            ent.setVisibleByDefault(false);
            ent.setTransformation(wall ? stretchOf(dx, dz, 0.01f) : moved(dx, dz, 0f));
            EntitySpawner.tagEntity(ent, "stretch");
        });
        player.showEntity(plugin, d);
        return d;
    }

    private static Transformation target(int dx, int dz, boolean wall, int stretch) {
        return wall ? stretchOf(dx, dz, stretch) : moved(dx, dz, stretch);
    }

    /** Allungata sull'asse di `length` blocchi. */
    private static Transformation stretchOf(int dx, int dz, float length) {
        Vector3f scale = new Vector3f(dx != 0 ? length : 1f, 1f, dz != 0 ? length : 1f);
        Vector3f offset = new Vector3f(dx < 0 ? 1f - length : 0f, 0f, dz < 0 ? 1f - length : 0f);
        return new Transformation(offset, new AxisAngle4f(), scale, new AxisAngle4f());
    }

    /** Spostata in avanti di `step` blocchi. */
    private static Transformation moved(int dx, int dz, float step) {
        return new Transformation(new Vector3f(dx * step, 0f, dz * step), new AxisAngle4f(),
                new Vector3f(1f, 1f, 1f), new AxisAngle4f());
    }
}
