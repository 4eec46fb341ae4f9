package com.f66.backrooms.fear;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.level.LevelRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/** What the players see: whether a place is in view, unseen or lit, and an averaged
    look direction per player, updated every two ticks, so a quick flick of the head
    does not change where they are likely to look. */
public final class Gaze {

    private Gaze() {
    }

    // config
    private static double seenDegrees = 30;
    private static double unseenDegrees = 75;
    private static int seenTicks = 8;
    private static int waitTicks = 200;
    private static int moves = 3;
    private static int minLight = 0;
    private static int darkLight = 4;
    private static double alpha = 0.065;   // sampled every two ticks: a memory of ~1.5 s

    private static BackroomsPlugin core;
    private static BukkitTask task;
    // the direction is kept as an average of the unit vectors, so its length tells how
    // much of the look has settled: a flick moves it a little — and does not forget it
    private static final Map<UUID, double[]> sight = new HashMap<>();
    private static Ticket open;

    public static void start(BackroomsPlugin plugin) {
        core = plugin;
        if (task == null) task = Bukkit.getScheduler().runTaskTimer(plugin.getJavaPlugin(),
                Gaze::tick, 2, 2);
    }

    public static void stop() {
        if (task != null) task.cancel();
        task = null;
        sight.clear();
        open = null;
    }

    public static void loadConfig(ConfigurationSection c) {
        if (c == null) return;
        seenDegrees = Math.max(5, Math.min(80, c.getDouble("seen_degrees", 30)));
        seenTicks = Math.max(1, c.getInt("seen_ticks", 8));
        unseenDegrees = Math.max(seenDegrees, Math.min(170, c.getDouble("unseen_degrees", 75)));
        waitTicks = Math.max(20, c.getInt("wait_seconds", 10) * 20);
        moves = Math.max(0, c.getInt("moves", 3));
        minLight = Math.max(0, Math.min(15, c.getInt("min_light", 0)));
        darkLight = Math.max(0, Math.min(15, c.getInt("dark_light", 4)));
        // how long the averaged look remembers
        alpha = Math.max(0.01, Math.min(1, 0.1 / Math.max(0.1, c.getDouble("memory_seconds", 1.5))));
    }

    public static double seenDegrees() {
        return seenDegrees;
    }

    public static int waitTicks() {
        return waitTicks;
    }

    public static void forget(UUID id) {
        sight.remove(id);
    }

    private static void tick() {
        if (core == null) return;
        long t = core.getTimers().start();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!core.getLevelRegistry().isBackroomsWorld(p.getWorld())
                    || !LevelRegistry.inGioco(p)) {
                sight.remove(p.getUniqueId()); // not in play: drop the averaged look
                continue;
            }
            Location eye = p.getLocation();
            Vector look = eye.getDirection().setY(0);
            double[] s = sight.get(p.getUniqueId());
            if (s == null) {
                double n = Math.max(1e-6, look.length());
                // [ux, uz,  vx, vz (velocity),  px, pz (position)]
                sight.put(p.getUniqueId(), new double[]{look.getX() / n, look.getZ() / n,
                    0, 0, eye.getX(), eye.getZ()});
            } else {
                average(s, look.getX(), look.getZ(), eye.getX(), eye.getZ(), alpha);
            }
        }
        core.getTimers().stop("gaze", t);
    }

    /** One step of the averaged look: the direction converges to where the view is,
        the walking direction follows plausible steps and fades when a step is too
        small or too large. */
    static void average(double[] s, double lookX, double lookZ, double x, double z, double a) {
        double n = Math.hypot(lookX, lookZ);
        if (n > 1e-6) {
            s[0] += (lookX / n - s[0]) * a;
            s[1] += (lookZ / n - s[1]) * a;
        }
        double dx = x - s[4];
        double dz = z - s[5];
        double d = Math.hypot(dx, dz);
        if (d > 0.05 && d < 3.0) {
            s[2] += (dx / d - s[2]) * a * 2;
            s[3] += (dz / d - s[3]) * a * 2;
        } else {
            s[2] *= 1 - a;
            s[3] *= 1 - a;
        }
        s[4] = x;
        s[5] = z;
    }

    /** The likely direction of the look: the averaged look, leaning toward the way they
        are walking. Returns null when the combined direction is too weak. */
    static double[] likely(double[] s) {
        double x = s[0] * 0.65 + s[2] * 0.35;
        double z = s[1] * 0.65 + s[3] * 0.35;
        double n = Math.hypot(x, z);
        if (n < 0.2) return null;
        return new double[]{x / n, z / n};
    }

    /** The likely horizontal look direction, or the current one when there is none. */
    public static Vector likely(Player p) {
        double[] s = sight.get(p.getUniqueId());
        double[] l = s == null ? null : likely(s);
        if (l != null) return new Vector(l[0], 0, l[1]);
        Vector look = p.getEyeLocation().getDirection().setY(0);
        return look.lengthSquared() < 1e-6 ? new Vector(1, 0, 0) : look.normalize();
    }

    /** Within the given angle of the look and not behind blocks. */
    public static boolean inView(Player p, Location at, double degrees) {
        return FearPlaces.looking(p, at, degrees) && clear(p, at);
    }

    public static boolean inView(Player p, Location at) {
        return inView(p, at, seenDegrees);
    }

    /** The other face of the same test, with its own threshold: a broad angle and, if
        needed, an obstacle between them are enough not to have the eye on it. */
    public static boolean unseen(Player p, Location at) {
        return !FearPlaces.looking(p, at, unseenDegrees) || !clear(p, at);
    }

    /** No block between the player's eyes and the place. */
    public static boolean clear(Player p, Location at) {
        if (at.getWorld() != p.getWorld()) return false;
        Location eye = p.getEyeLocation();
        Vector to = at.toVector().subtract(eye.toVector());
        double d = to.length();
        if (d < 0.6) return true;
        return p.getWorld().rayTraceBlocks(eye, to.normalize(), d - 0.4,
                FluidCollisionMode.NEVER, true) == null;
    }

    /** Whether the place is bright enough to be seen by the player. */
    public static boolean lit(Player p, Location at) {
        byte light = at.getBlock().getLightLevel();
        if (light < minLight) return false;
        // Under the darkness effect a dim place counts only up close or in the torch beam.
        if (!p.hasPotionEffect(PotionEffectType.DARKNESS) || light >= darkLight) return true;
        if (at.distanceSquared(p.getEyeLocation()) < 16) return true;
        return core != null && core.getTorch() != null
                && core.getTorch().beamHits(p, at, 1.4, 24);
    }

    /** A standable spot the player does not see, between dmin and dmax away, within
        spread degrees of the around direction (any direction when it is null). */
    public static Location hidden(Player p, double dmin, double dmax, Vector around,
                                  double spread, int rays) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        World world = p.getWorld();
        Location eye = p.getEyeLocation();
        double base = around == null ? 0 : Math.atan2(around.getZ(), around.getX());
        for (int i = 0; i < rays; i++) {
            double ang = around == null
                    ? rnd.nextDouble() * Math.PI * 2
                    : base + Math.toRadians(rnd.nextDouble(-spread, spread));
            double dist = dmin + rnd.nextDouble() * Math.max(0.01, dmax - dmin);
            int bx = (int) Math.floor(eye.getX() + Math.cos(ang) * dist);
            int bz = (int) Math.floor(eye.getZ() + Math.sin(ang) * dist);
            if (!world.isChunkLoaded(bx >> 4, bz >> 4)) continue;
            Location spot = FearPlaces.standing(world, bx, p.getLocation().getBlockY(), bz);
            if (spot != null && unseen(p, spot.clone().add(0, 1.4, 0))) return spot;
        }
        return null;
    }

    /** The next encounter will be of this kind: the system that produces it declares
        it in advance. */
    public static Ticket open(String what, Consumer<Boolean> outcome) {
        open = new Ticket(what, outcome);
        return open;
    }

    public static void close() {
        open = null;
    }

    /** Hands out the announced ticket, or a blank one when none was announced. */
    public static Ticket take() {
        Ticket t = open != null ? open : new Ticket("?", null);
        open = null;
        t.taken = true;
        return t;
    }

    /** The announced intention of an encounter: reports once whether it was seen. */
    public static final class Ticket {

        final String what;
        private final Consumer<Boolean> outcome;
        private boolean done;
        private boolean taken;

        Ticket(String what, Consumer<Boolean> outcome) {
            this.what = what;
            this.outcome = outcome;
        }

        public void seen() {
            end(true);
        }

        public void missed() {
            end(false);
        }

        public void end(boolean sighted) {
            if (done) return;
            done = true;
            if (outcome != null) outcome.accept(sighted);
        }

        /** Whether an encounter has taken this ticket. */
        public boolean taken() {
            return taken;
        }
    }

    /** Measures whether a place has been looked at long enough to count as seen;
        once seen, it stays seen. */
    public static final class Watch {

        private double stare;
        private boolean seen;
        private final boolean needsLight;   // whether the place must be lit to count

        public Watch(boolean needsLight) {
            this.needsLight = needsLight;
        }

        public boolean check(Player p, Location where) {
            if (seen) return true;
            boolean now = inView(p, where) && (!needsLight || lit(p, where));
            stare = step(stare, now, seenTicks);
            seen = stare >= seenTicks;
            return seen;
        }

        public boolean seen() {
            return seen;
        }

        /** Looking adds two ticks, looking away takes off a little, down to zero: a
            glance away does not reset the count. */
        static double step(double stare, boolean seen, int seenTicks) {
            return seen ? stare + 2.0 : Math.max(0, stare - 0.6);
        }
    }

    /** Waits for the player to look at the place (raised by chest): when it is seen,
        go decides whether it is done; meanwhile advance moves it, up to moves times.
        After waitTicks, or if the player leaves, the ticket is missed. */
    public static void whenInView(Player p, Location at, Supplier<Location> advance,
                                  double chest, double degrees, Predicate<Location> go, Ticket ticket) {
        World world = p.getWorld();
        Location[] alive = {at};
        int[] elapsed = new int[1];
        int[] shown = new int[1];
        // the moves are spread over the waiting time, on the two-tick beat
        int interval = Math.max(20, waitTicks / (moves + 1)) & ~1;
        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = Bukkit.getScheduler().runTaskTimer(core.getJavaPlugin(), () -> {
            elapsed[0] += 2;
            if (!p.isOnline() || p.isDead() || p.getWorld() != world
                    || elapsed[0] > waitTicks) {
                holder[0].cancel();
                ticket.missed();
                return;
            }
            if (alive[0] != null && inView(p, alive[0].clone().add(0, chest, 0), degrees)) {
                if (go.test(alive[0])) {
                    holder[0].cancel();
                    return;
                }
                alive[0] = null;
            }
            if ((alive[0] == null || elapsed[0] % interval == 0) && shown[0] < moves) {
                shown[0]++;
                Location next = advance.get();
                if (next != null) alive[0] = next;
            }
        }, 2, 2);
    }
}
