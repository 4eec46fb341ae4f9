package com.f66.backrooms.fear;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/** Where a scare can happen around a player: places in front, behind, on a wall, and
    the look directions they are measured from. Returned places are fresh, block-centred
    and at feet level; nothing here loads a chunk. */
public final class FearPlaces {

    private FearPlaces() {
    }

    /** Within the given angle of the eye direction; no obstruction test. */
    public static boolean looking(Player p, Location loc, double degrees) {
        if (loc.getWorld() != p.getWorld()) return false;
        Location eye = p.getEyeLocation();
        Vector to = loc.toVector().subtract(eye.toVector());
        if (to.lengthSquared() < 1e-9) return true;
        return Math.toDegrees(eye.getDirection().angle(to)) < degrees;
    }

    /** A standable spot about dist blocks behind the horizontal look, or null. */
    public static Location behind(Player p, double dist) {
        Vector back = lookNow(p).multiply(-1);
        Location feet = p.getLocation();
        // straight behind first, then a little to either side
        for (double deg : new double[]{0, 12, -12, 25, -25}) {
            Vector d = rotate(back, Math.toRadians(deg));
            Location spot = standing(p.getWorld(), (int) Math.floor(feet.getX() + d.getX() * dist),
                    feet.getBlockY(), (int) Math.floor(feet.getZ() + d.getZ() * dist));
            if (spot != null) return spot;
        }
        return null;
    }

    /** A random standable spot in view, around the current look direction. */
    public static Location ahead(Player p, double dmin, double dmax, double spreadDeg, int tries) {
        return aheadOf(p, lookNow(p), dmin, dmax, spreadDeg, tries);
    }

    /** A random standable spot within spreadDeg of dir, between dmin and dmax away, with a
        clear line from the eye to its chest height; null after tries failed samples. */
    public static Location aheadOf(Player p, Vector dir, double dmin, double dmax,
                                   double spreadDeg, int tries) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        World world = p.getWorld();
        Location eye = p.getEyeLocation();
        int feetY = p.getLocation().getBlockY();
        double base = Math.atan2(dir.getZ(), dir.getX());
        for (int i = 0; i < tries; i++) {
            double ang = base + Math.toRadians(spreadDeg > 0 ? rnd.nextDouble(-spreadDeg, spreadDeg) : 0);
            double dist = dmin + rnd.nextDouble() * Math.max(0, dmax - dmin);
            Location spot = standing(world, (int) Math.floor(eye.getX() + Math.cos(ang) * dist),
                    feetY, (int) Math.floor(eye.getZ() + Math.sin(ang) * dist));
            if (spot != null && sight(world, eye, spot.clone().add(0, 1.4, 0))) return spot;
        }
        return null;
    }

    /** No occluding cell on the segment from a to b (unloaded chunks count as blocked). */
    private static boolean sight(World w, Location a, Location b) {
        Vector step = b.toVector().subtract(a.toVector());
        int n = (int) Math.ceil(step.length() / 0.25);
        if (n == 0) return true;
        step.multiply(1.0 / n);
        double x = a.getX(), y = a.getY(), z = a.getZ();
        int lx = Integer.MIN_VALUE, ly = 0, lz = 0;
        for (int i = 1; i < n; i++) {
            x += step.getX();
            y += step.getY();
            z += step.getZ();
            int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
            if (bx == lx && by == ly && bz == lz) continue;
            lx = bx;
            ly = by;
            lz = bz;
            if (!w.isChunkLoaded(bx >> 4, bz >> 4) || w.getType(bx, by, bz).isOccluding()) return false;
        }
        return true;
    }

    /** The current horizontal look, unit length; +x when looking straight up or down. */
    public static Vector lookNow(Player p) {
        Vector look = p.getEyeLocation().getDirection().setY(0);
        return look.lengthSquared() < 1e-6 ? new Vector(1, 0, 0) : look.normalize();
    }

    /** The horizontal right-hand side of the look (yaw 0 looks +z, the right is -x). */
    public static Vector sideways(Player p) {
        Vector look = lookNow(p);
        return new Vector(-look.getZ(), 0, look.getX());
    }

    /** A new vector: v rotated about the Y axis. */
    public static Vector rotate(Vector v, double radians) {
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        return new Vector(v.getX() * c - v.getZ() * s, v.getY(), v.getX() * s + v.getZ() * c);
    }

    /** A floor near yHint in the column (yHint, then one, two ... four away, below
        first): solid underneath and room for a body. Null in an unloaded chunk. */
    public static Location standing(World w, int x, int yHint, int z) {
        if (!w.isChunkLoaded(x >> 4, z >> 4)) return null;
        int min = w.getMinHeight(), max = w.getMaxHeight();
        for (int d = 0; d <= 4; d++) {
            for (int y : d == 0 ? new int[]{yHint} : new int[]{yHint - d, yHint + d}) {
                if (y - 1 < min || y + 1 >= max) continue;
                if (w.getType(x, y - 1, z).isSolid() && open(w.getType(x, y, z))
                        && open(w.getType(x, y + 1, z))) {
                    return new Location(w, x + 0.5, y, z + 0.5);
                }
            }
        }
        return null;
    }

    /** A body can occupy this cell: air, anything not solid, carpets. Pure. */
    public static boolean open(Material m) {
        return m.isAir() || !m.isSolid() || m.name().endsWith("_CARPET");
    }

    /** The face of the nearest occluding block met by horizontal rays from the eye
        within radius, at the height of the eye; null if none. */
    public static Location wall(Player p, int radius) {
        World w = p.getWorld();
        Location eye = p.getEyeLocation();
        double offset = ThreadLocalRandom.current().nextDouble(Math.PI * 2);
        Location best = null;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < 12; i++) {
            double ang = offset + i * Math.PI / 6;
            double dx = Math.cos(ang) * 0.25, dz = Math.sin(ang) * 0.25;
            int by = eye.getBlockY();
            int px = eye.getBlockX(), pz = eye.getBlockZ();
            for (int s = 1; s * 0.25 <= radius; s++) {
                int bx = (int) Math.floor(eye.getX() + dx * s), bz = (int) Math.floor(eye.getZ() + dz * s);
                if (bx == px && bz == pz) continue;
                if (!w.isChunkLoaded(bx >> 4, bz >> 4)) break;
                if (w.getType(bx, by, bz).isOccluding()) {
                    // the middle between the last free cell and the wall cell: its face
                    Location face = new Location(w, (px + bx) / 2.0 + 0.5, by + 0.5, (pz + bz) / 2.0 + 0.5);
                    double d = face.distanceSquared(eye);
                    if (d < bestD) {
                        bestD = d;
                        best = face;
                    }
                    break;
                }
                px = bx;
                pz = bz;
            }
        }
        return best;
    }
}
