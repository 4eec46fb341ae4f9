package com.f66.backrooms.fear;

import com.f66.backrooms.entity.AppearanceBuilder;
import com.f66.backrooms.entity.EntitySpawner;
import com.f66.backrooms.entity.EntityUtil;
import com.f66.backrooms.world.BlockLedger;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rail;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Bat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Visible apparitions, each staged through {@link Gaze}: a place is picked
 * ahead of (or behind) the player, and the encounter plays out once
 * {@link Gaze#whenInView} hands over a spot.
 *
 * <ul>
 *   <li><b>crosser</b> / <b>runner</b> — Mannequins walking across a spot
 *       sideways to the player's line of sight,</li>
 *   <li><b>peeker</b> — a floating head showing two eyes,</li>
 *   <li><b>bat</b> — a few bats fluttering off sideways,</li>
 *   <li><b>minecart</b> — a short straight rail laid across the player's
 *       view, rolled by a silent minecart once the player looks at it. The
 *       rails are noted in the BlockLedger and put back afterwards.</li>
 * </ul>
 */
public final class Apparitions {

    /** Skin for Null. */
    private static final String SKIN_NULL =
            "https://textures.minecraft.net/texture/b089eda62a203acf6d6425d95129bb5b0df07761092c18e882ed0470842ee6d1";
    /** Null's two eyes, worn as a player head. */
    private static final String SKIN_NULL_EYES =
            "https://textures.minecraft.net/texture/1daa0dbc6ae76a5caa826d0bc0f18e792c7d5d761e4b30eddba6a76203cee37";

    private final JavaPlugin plugin;
    private int raysLeft;

    // minecart tunables
    private int[] cartDistance = {8, 24};
    private int cartHidden = 2, cartVisible = 3;
    private double cartViewSeconds = 1.2, cartMaxSpeed = 0.45;

    public Apparitions(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadMinecart(ConfigurationSection config) {
        if (config == null) return;
        List<Integer> d = config.getIntegerList("distance");
        if (d.size() == 2) {
            cartDistance = new int[]{Math.max(4, Math.min(d.get(0), d.get(1))),
                    Math.max(d.get(0), d.get(1))};
        }
        cartHidden = Math.max(1, config.getInt("hidden_cells", 2));
        cartVisible = Math.max(1, config.getInt("visible_cells", 3));
        cartViewSeconds = Math.max(0.3, config.getDouble("in_view_seconds", 1.2));
        cartMaxSpeed = Math.max(0.1, config.getDouble("max_speed", 0.45));
    }

    // --- crosser: walks once across the player's line of sight -----------

    public boolean crosser(Player player) {
        Location around = crossing(player, FearPlaces.ahead(player, 14, 40, 25, 20));
        if (around == null) return false;
        Gaze.Ticket ticket = Gaze.take();
        Gaze.whenInView(player, around,
                () -> crossing(player, FearPlaces.aheadOf(player, FearPlaces.lookNow(player), 10, 40, 25, 10)),
                1.2, Gaze.seenDegrees() + 10,
                spot -> crossNow(player, spot, ticket), ticket);
        return true;
    }

    private static Location crossing(Player player, Location spot) {
        return spot == null || ends(player, spot) == null ? null : spot;
    }

    /** Two ends of a crossing through {@code around}, perpendicular to the
     *  player's line toward it, trying wider spans first; the first end
     *  must have standing room. */
    @SuppressWarnings("UnstableApiUsage")
    private static Location[] ends(Player player, Location around) {
        Vector aDir = around.toVector().subtract(player.getLocation().toVector()).setY(0);
        if (aDir.lengthSquared() < 1.0e-6) return null;
        Vector side = FearPlaces.rotate(aDir.normalize(), Math.PI / 2);
        for (double reach : new double[]{2.0, 1.5, 1.0}) {
            for (int dir : new int[]{-1, 1}) {
                Location a = around.clone().add(side.clone().multiply(dir * reach));
                if (FearPlaces.standing(player.getWorld(), a.getBlockX(),
                        around.getBlockY(), a.getBlockZ()) == null) continue;
                Location b = around.clone().add(side.clone().multiply(-dir * reach));
                return new Location[]{a, b};
            }
        }
        return null;
    }

    @SuppressWarnings("UnstableApiUsage")
    private boolean crossNow(Player player, Location spot, Gaze.Ticket ticket) {
        Location[] ends = ends(player, spot);
        if (ends == null) return false;
        boolean tall = ThreadLocalRandom.current().nextBoolean();
        Mannequin crosser = mannequin(ends[0], player, tall ? null : SKIN_NULL, Pose.STANDING);
        if (crosser == null) return false;
        face(crosser, ends[1]);
        player.playSound(spot, Sound.BLOCK_WOOL_STEP, SoundCategory.HOSTILE, 0.35f, 0.9f);
        // One pass from end to end over 60 ticks, a soft step every 10.
        animate(crosser, ends[0], ends[1], 60, player, Sound.BLOCK_WOOL_STEP, 10, new Gaze.Watch(true), 1.4, ticket);
        return true;
    }

    // --- peeker: disembodied head above a wall ----------------------------

    public boolean peeker(Player player) {
        Location wall = FearPlaces.ahead(player, 10, 30, 30, 20);
        if (wall == null) return false;
        Gaze.Ticket ticket = Gaze.take();
        Gaze.whenInView(player, wall,
                () -> FearPlaces.aheadOf(player, FearPlaces.lookNow(player), 8, 30, 30, 10), 1.6, Gaze.seenDegrees() + 10,
                spot -> peekNow(player, spot, ticket), ticket);
        return true;
    }

    private boolean peekNow(Player player, Location first, Gaze.Ticket ticket) {
        Location spot = first.clone().add(0, 1.6, 0);
        ItemStack head = AppearanceBuilder.createPlayerHead(SKIN_NULL_EYES);
        ItemDisplay display = spot.getWorld().spawn(spot, ItemDisplay.class, d -> {
            d.setItemStack(head);
            d.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.HEAD);
            d.setGravity(false);
            d.setSilent(true);
            d.setInvulnerable(true);
        });
        EntitySpawner.tagEntity(display, "apparition:peeker");
        EntityUtil.facePlayer(display, player);
        display.setRotation(display.getYaw() + 180f, display.getPitch()); // two eyes toward the player
        player.playSound(spot, Sound.ENTITY_ENDERMAN_AMBIENT, SoundCategory.HOSTILE, 0.3f, 1.6f);
        // Lingers up to 3 seconds; once seen, it is gone half a second later.
        Gaze.Watch watch = new Gaze.Watch(true);
        final int[] tick = {0};
        final int[] seenTick = {-1};
        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            tick[0] += 2;
            if (seenTick[0] < 0 && player.isOnline() && display.isValid()) {
                if (watch.check(player, spot)) seenTick[0] = tick[0];
            }
            boolean done = !display.isValid() || !player.isOnline() || tick[0] >= 60
                    || (seenTick[0] >= 0 && tick[0] - seenTick[0] >= 10);
            if (!done) return;
            display.remove();
            holder[0].cancel();
            ticket.end(watch.seen());
        }, 2, 2);
        return true;
    }

    // --- bat: cluster shuffle -------------------------------------------

    public boolean bat(Player player) {
        Location above = FearPlaces.ahead(player, 14, 40, 30, 20);
        if (above == null) return false;
        Gaze.Ticket ticket = Gaze.take();
        Gaze.whenInView(player, above,
                () -> FearPlaces.aheadOf(player, FearPlaces.lookNow(player), 10, 40, 30, 10), 1.5, Gaze.seenDegrees() + 10,
                spot -> batsNow(player, spot, ticket), ticket);
        return true;
    }

    private boolean batsNow(Player player, Location base, Gaze.Ticket ticket) {
        Location spot = base.clone().add(0, 1.5, 0);
        int count = 1 + ThreadLocalRandom.current().nextInt(3);
        // Bats flutter off sideways across the player's view.
        Vector fly = FearPlaces.sideways(player).multiply(0.22);
        List<Entity> bats = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Bat bat = spot.getWorld().spawn(spot.clone().add(0, i * 0.3, 0), Bat.class, b -> {
                b.setSilent(true);
                b.setInvulnerable(true);
                b.setAwake(true);
                b.setPersistent(false);
            });
            EntitySpawner.tagEntity(bat, "apparition:bat");
            bat.setVelocity(fly.clone().add(new Vector(0, 0.05, 0)));
            bats.add(bat);
        }
        player.playSound(spot, Sound.ENTITY_BAT_TAKEOFF, SoundCategory.HOSTILE, 0.6f, 1.0f);
        Gaze.Watch watch = new Gaze.Watch(true);
        final int[] lived = {0};
        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            lived[0] += 2;
            Entity probe = bats.get(0);
            if (probe.isValid() && player.isOnline()) watch.check(player, probe.getLocation());
            if (lived[0] >= 60 || !probe.isValid() || !player.isOnline()) {
                bats.forEach(Entity::remove);
                holder[0].cancel();
                ticket.end(watch.seen());
            }
        }, 2, 2);
        return true;
    }

    // --- runner: from behind, sweeping past ------------------------------

    public boolean runner(Player player) {
        Location at = runnerSpot(player);
        if (at == null) return false;
        Gaze.Ticket ticket = Gaze.take();
        Gaze.whenInView(player, at, () -> runnerSpot(player), 1.2, 60,
                spot -> runNow(player, spot, ticket), ticket);
        return true;
    }

    private static Location runnerSpot(Player player) {
        Location at = FearPlaces.behind(player, 8 + ThreadLocalRandom.current().nextInt(5));
        if (at != null) {
            player.playSound(at, Sound.ENTITY_PLAYER_ATTACK_SWEEP,
                    SoundCategory.HOSTILE, 0.6f, 0.7f);
        }
        return at;
    }

    private boolean runNow(Player player, Location behind, Gaze.Ticket ticket) {
        Location[] ends = ends(player, behind);
        if (ends == null) return false;
        Mannequin runner = mannequin(ends[0], player, SKIN_NULL, Pose.STANDING);
        if (runner == null) return false;
        face(runner, ends[1]);
        // 24 ticks end to end: a quick dash with a step every 4 ticks.
        animate(runner, ends[0], ends[1], 24, player, Sound.BLOCK_STONE_STEP, 4, new Gaze.Watch(true), 1.4, ticket);
        return true;
    }

    // --- minecart: a rail across the view, rolled once looked at ---------

    /** The rail cells in riding order, the cell on the line of sight, the
     *  riding direction, the rail orientation and the count of visible cells. */
    private record Track(List<Block> cells, Block cross, Vector step, boolean eastWest, int visible) {}

    public boolean minecart(Player player) {
        // Try where the player is likely to look first, then where they look now.
        Track track = track(player, Gaze.likely(player));
        if (track == null) track = track(player, FearPlaces.lookNow(player));
        if (track == null) return false;
        return roll(player, track, Gaze.take());
    }

    /** Scans along {@code gaze} within the configured distance, up to the
     *  first obstacle, for a visible floor cell with a straight rail line
     *  running sideways through it. */
    private Track track(Player player, Vector gaze) {
        raysLeft = 100; // ray-trace budget for this scan
        World world = player.getWorld();
        Location eyes = player.getEyeLocation();
        boolean east = Math.abs(gaze.getX()) < Math.abs(gaze.getZ()); // rails run across the line of sight
        Vector sideways = east ? new Vector(1, 0, 0) : new Vector(0, 0, 1);

        RayTraceResult lineOfSight = world.rayTraceBlocks(eyes, gaze, cartDistance[1] + 1,
                FluidCollisionMode.NEVER, true);
        double solidAt = lineOfSight == null ? cartDistance[1]
                : lineOfSight.getHitPosition().distance(eyes.toVector());
        int sign = ThreadLocalRandom.current().nextBoolean() ? 1 : -1;
        // Nearest suitable cell wins.
        for (int depth = cartDistance[0]; depth <= Math.min(cartDistance[1], solidAt); depth++) {
            int x = (int) Math.floor(eyes.getX() + gaze.getX() * depth);
            int z = (int) Math.floor(eyes.getZ() + gaze.getZ() * depth);
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
            Location stand = FearPlaces.standing(world, x, player.getLocation().getBlockY(), z);
            if (stand == null) continue;
            Block home = cell(world, x, stand.getBlockY(), z);
            if (raysLeft <= 0) return null;   // budget spent
            if (home == null || !seen(eyes, home)) continue;
            for (int dir : new int[]{sign, -sign}) {
                Track track = side(eyes, world, home, stand.getBlockY(),
                        sideways.clone().multiply(dir), east);
                if (track != null) return track;
            }
        }
        return null;
    }

    /** A straight rail through {@code home}: in direction {@code dir} it must
     *  run out of sight for at least {@code cartHidden} cells, and the other
     *  way it extends up to 10 cells. The cart starts at the hidden end. */
    private Track side(Location eyes, World world, Block home, int plane, Vector dir, boolean east) {
        int dx = dir.getBlockX(), dz = dir.getBlockZ();
        List<Block> near = new ArrayList<>();   // outward, toward the hidden end
        int hidden = 0, seenNear = 0;
        for (int step = 1; step <= 12 && hidden < cartHidden; step++) {
            if (raysLeft <= 0) return null; // budget spent
            Block b = cell(world, home.getX() + dx * step, plane, home.getZ() + dz * step);
            if (b == null) return null; // a wall closes the line
            near.add(b);
            if (hidden == 0 && seen(eyes, b)) seenNear++;
            else hidden++;
        }
        if (hidden < cartHidden) return null;
        List<Block> far = new ArrayList<>();    // inward, the way the cart rolls
        int seenFar = 0;
        boolean clean = true;
        for (int step = 1; step <= 10; step++) {
            Block b = cell(world, home.getX() - dx * step, plane, home.getZ() - dz * step);
            if (b == null) break;
            far.add(b);
            if (clean && seen(eyes, b)) seenFar++; else clean = false;
        }
        int visible = seenNear + 1 + seenFar;
        if (visible < cartVisible || far.size() < 2) return null;
        List<Block> cells = new ArrayList<>();
        for (int i = near.size() - 1; i >= 0; i--) cells.add(near.get(i));
        cells.add(home);
        cells.addAll(far);
        return new Track(cells, home, dir.clone().multiply(-1), east, visible);
    }

    /** Line of sight from {@code eyes} to just above the cell's floor,
     *  spending one ray from the budget. */
    private boolean seen(Location eyes, Block block) {
        raysLeft--;
        Vector to = new Vector(block.getX() + 0.5, block.getY() + 0.4, block.getZ() + 0.5)
                .subtract(eyes.toVector());
        double dist = to.length();
        return dist < 1 || eyes.getWorld().rayTraceBlocks(eyes, to.normalize(), dist - 0.3,
                FluidCollisionMode.NEVER, true) == null;
    }

    /** The open cell above solid floor at {@code plane}, allowing for a
     *  non-air open block one below; null if there is none or the chunk
     *  isn't loaded. */
    @SuppressWarnings("deprecation")
    private static Block cell(World world, int x, int plane, int z) {
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
        Block floor = world.getBlockAt(x, plane - 1, z);
        Block space = floor.getRelative(0, 1, 0);
        if (!floor.getType().isAir() && FearPlaces.open(floor.getType())) {  // open block where the floor was expected
            space = floor;
            floor = floor.getRelative(0, -1, 0);
        }
        if (!floor.getType().isSolid() || !FearPlaces.open(space.getType())) return null;
        return space;
    }

    private boolean roll(Player player, Track track, Gaze.Ticket ticket) {
        BlockLedger ledger = BlockLedger.current;
        Map<Block, BlockData> laid = new LinkedHashMap<>();
        for (Block b : track.cells()) {
            if (ledger != null && !ledger.note(b)) {
                // Refused mid-lay: put back what went down.
                laid.forEach((block, data) -> {
                    block.setBlockData(data, false);
                    BlockLedger.done(block);
                });
                return false;
            }
            laid.put(b, b.getBlockData());
            Rail rail = (Rail) Material.RAIL.createBlockData();
            rail.setShape(track.eastWest() ? Rail.Shape.EAST_WEST : Rail.Shape.NORTH_SOUTH);
            b.setBlockData(rail, false);
        }

        Location start = track.cells().get(0).getLocation().add(0.5, 0.1, 0.5);
        Minecart cart = start.getWorld().spawn(start, Minecart.class, c -> {
            c.setSilent(true);
            c.setInvulnerable(true);
            c.setPersistent(false);
        });
        EntitySpawner.tagEntity(cart, "apparition:minecart");
        // Pass the visible cells in about cartViewSeconds, clamped to
        // [0.12, cartMaxSpeed] blocks per tick.
        double speed = Math.max(0.12, Math.min(cartMaxSpeed, track.visible() / (cartViewSeconds * 20.0)));
        Vector velocity = track.step().clone().multiply(speed);
        Location gone = track.cells().get(track.cells().size() - 1).getLocation().add(0.5, 0, 0.5);
        Location shadow = track.cross().getLocation().add(0.5, 0.4, 0.5);
        Gaze.Watch watch = new Gaze.Watch(true);
        World world = player.getWorld();
        final int[] lived = {0, -1, -1};  // lived, ride-start tick, stop tick
        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            lived[0]++;
            boolean ended = !cart.isValid() || !player.isOnline() || player.isDead()
                    || player.getWorld() != world;
            Location loc = cart.isValid() ? cart.getLocation() : start;
            if (!ended && lived[1] < 0) {
                // Wait for the player to look at the crossing cell; give up
                // after Gaze.waitTicks().
                if (lived[0] % 2 == 0 && Gaze.inView(player, shadow, Gaze.seenDegrees() + 5)) {
                    lived[1] = lived[0];
                    player.playSound(loc, Sound.ENTITY_MINECART_RIDING, SoundCategory.HOSTILE, 1.0f, 0.8f);
                } else {
                    if (lived[0] < Gaze.waitTicks()) return;
                    ended = true;
                }
            }
            // Roll toward the far end; stop near it or after 400 ticks.
            if (!ended && lived[2] < 0) {
                if (gone.toVector().subtract(loc.toVector()).setY(0).dot(track.step()) <= 0.3
                        || lived[0] - lived[1] > 400) {
                    lived[2] = lived[0];
                    cart.setVelocity(new Vector());
                } else {
                    cart.setVelocity(velocity);
                    if ((lived[0] - lived[1]) % 20 == 0) {
                        player.playSound(loc, Sound.ENTITY_MINECART_RIDING, SoundCategory.HOSTILE, 0.8f, 0.8f);
                    }
                }
            }
            if (!ended && lived[0] % 2 == 0) watch.check(player, loc.clone().add(0, 0.4, 0));
            // Once stopped, vanish when unseen, after 200 ticks, or when the
            // player comes within 2 blocks.
            if (!ended && lived[2] >= 0) {
                ended = (lived[0] % 2 == 0 && Gaze.unseen(player, loc.clone().add(0, 0.4, 0)))
                        || lived[0] - lived[2] > 200 || player.getLocation().distanceSquared(loc) < 4;
            }
            if (!ended) return;
            cart.remove();
            laid.forEach((block, data) -> {
                if (!block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) return;
                if (block.getType() == Material.RAIL) block.setBlockData(data, false);
                BlockLedger.done(block);
            });
            holder[0].cancel();
            // Counts as seen only if the ride started and the cart was watched.
            ticket.end(lived[1] >= 0 && watch.seen());
        }, 1, 1);
        return true;
    }

    // --- shared: mannequins -----------------------------------------------

    /** A silent, immobile, collision-free mannequin carrying {@code skin}
     *  (null = the player's own), or null if the location has no world. */
    @SuppressWarnings("UnstableApiUsage")
    public static Mannequin mannequin(Location spot, Player player, String skin, Pose pose) {
        World world = spot.getWorld();
        if (world == null) return null;
        ResolvableProfile profile = skin == null ? ResolvableProfile.resolvableProfile(player.getPlayerProfile())
                : ResolvableProfile.resolvableProfile(EntityUtil.buildProfileFromUrl(skin));
        Mannequin figure = world.spawn(spot, Mannequin.class, m -> {
            m.setProfile(profile);
            m.setImmovable(true);
            m.setSilent(true);
            m.setInvulnerable(true);
            m.setAI(false);
            m.setGravity(false);
            m.setCollidable(false);
            m.setCustomNameVisible(false);
            m.setDescription(null);
            m.setPose(pose);
        });
        EntitySpawner.tagEntity(figure, "apparition");
        return figure;
    }

    public static String nullSkin() {
        return SKIN_NULL;
    }

    /** Turn {@code mob} to face {@code toward}'s horizontal position. */
    static void face(Entity mob, Location toward) {
        Location l = mob.getLocation();
        mob.setRotation((float) Math.toDegrees(Math.atan2(-(toward.getX() - l.getX()), toward.getZ() - l.getZ())),
                mob.getPitch());
    }

    // --- shared: linear travel ---------------------------------------------

    private void animate(Entity mob, Location from, Location to, int ticks, Player player,
                         Sound sound, int soundEvery, Gaze.Watch watch, double watchHeight,
                         Gaze.Ticket ticket) {
        BukkitTask[] holder = new BukkitTask[1];
        final int[] step = {0};
        World world = player.getWorld();
        float yaw = (float) Math.toDegrees(Math.atan2(-(to.getX() - from.getX()), to.getZ() - from.getZ()));
        holder[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            step[0]++;
            if (!mob.isValid() || step[0] > ticks || !player.isOnline() || player.isDead()
                    || player.getWorld() != world) {
                mob.remove();
                holder[0].cancel();
                ticket.end(watch.seen());
                return;
            }
            double t = (double) step[0] / ticks;
            Location loc = from.clone().add(to.clone().subtract(from).toVector().multiply(t));
            loc.setYaw(yaw);
            mob.teleport(loc);
            if (step[0] % 2 == 0) {
                watch.check(player, loc.clone().add(0, watchHeight, 0));
            }
            if (soundEvery > 0 && step[0] % soundEvery == 0 && player.isOnline()) {
                player.playSound(loc, sound, SoundCategory.HOSTILE, 0.3f, 0.9f);
            }
        }, 1, 1);
    }

}
