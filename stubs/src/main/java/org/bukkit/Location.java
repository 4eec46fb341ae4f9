// Stand-in for the Paper server API: org.bukkit.Location, a mutable position in a world with a look direction.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import io.papermc.paper.math.Position;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class Location implements Cloneable, Position {

    /**
     * A plain reference: Bukkit's Location holds its world weakly, and its getWorld throws
     * IllegalArgumentException once that world is unloaded, while here the world is kept and
     * returned.
     */
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0, 0);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    /** Whether the world is set and still loaded on the server. */
    public boolean isWorldLoaded() {
        return world != null && Bukkit.getWorld(world.getUID()) == world;
    }

    public boolean isChunkLoaded() {
        return world.isChunkLoaded(getBlockX() >> 4, getBlockZ() >> 4);
    }

    public Block getBlock() {
        return world.getBlockAt(this);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setY(double y) {
        this.y = y;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    @Override
    public int blockX() {
        return getBlockX();
    }

    @Override
    public int blockY() {
        return getBlockY();
    }

    @Override
    public int blockZ() {
        return getBlockZ();
    }

    /** Unit vector of the look: yaw 0 faces +z (south), yaw 90 faces -x (west), pitch 90 faces down. */
    public Vector getDirection() {
        double rotX = Math.toRadians(yaw);
        double rotY = Math.toRadians(pitch);
        double xz = Math.cos(rotY);
        return new Vector(-xz * Math.sin(rotX), -Math.sin(rotY), xz * Math.cos(rotX));
    }

    /** Turns the look along {@code vector}, the inverse of getDirection(). */
    public Location setDirection(Vector vector) {
        double vx = vector.getX();
        double vz = vector.getZ();
        if (vx == 0 && vz == 0) {
            pitch = vector.getY() > 0 ? -90 : 90;
            return this;
        }
        double turn = Math.toDegrees(Math.atan2(-vx, vz));
        yaw = (float) ((turn + 360) % 360);
        pitch = (float) Math.toDegrees(Math.atan(-vector.getY() / Math.sqrt(vx * vx + vz * vz)));
        return this;
    }

    public Location add(Vector vec) {
        return add(vec.getX(), vec.getY(), vec.getZ());
    }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Location subtract(Location other) {
        sameWorld(other);
        return add(-other.x, -other.y, -other.z);
    }

    public Location subtract(Vector vec) {
        return add(-vec.getX(), -vec.getY(), -vec.getZ());
    }

    public Location subtract(double x, double y, double z) {
        return add(-x, -y, -z);
    }

    public double distance(Location o) {
        return Math.sqrt(distanceSquared(o));
    }

    public double distanceSquared(Location o) {
        sameWorld(o);
        double dx = x - o.x;
        double dy = y - o.y;
        double dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Two locations that both lack a world pass this check, whereas Bukkit throws for a null world
     * on either side.
     */
    private void sameWorld(Location o) {
        if (o == null || o.world != world) {
            throw new IllegalArgumentException("Cannot measure distance between "
                    + (world == null ? "?" : world.getName()) + " and " + (o == null || o.world == null ? "?" : o.world.getName()));
        }
    }

    /** The players whose bodies reach into the box of {@code radius} blocks around this location. */
    public Collection<Player> getNearbyPlayers(double radius) {
        List<Player> out = new ArrayList<>();
        BoundingBox box = new BoundingBox(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        for (Entity e : world.getNearbyEntities(box, e -> e instanceof Player)) {
            out.add((Player) e);
        }
        return out;
    }

    @Override
    public Vector toVector() {
        return new Vector(x, y, z);
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public boolean equals(Object o) {
        // Coordinates and angles compare with ==, so 0.0 equals -0.0 and NaN never equals itself;
        // Bukkit compares their bit patterns instead.
        return o instanceof Location l && l.world == world && l.x == x && l.y == y && l.z == z
                && l.yaw == yaw && l.pitch == pitch;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        // Bukkit's form lists every field, as Location{world=...,x=...}; this gives only the world
        // name (or ? without one) and the coordinates to one decimal.
        return (world == null ? "?" : world.getName()) + " " + String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", x, y, z);
    }
}
