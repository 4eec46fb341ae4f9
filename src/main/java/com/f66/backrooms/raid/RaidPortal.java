/*
 * Turns a rectangle of raid frame blocks, lit by flint and steel or a fireball in a normal world
 * whose name does not start with "bkrms_", into a filled nether portal, and reroutes travel
 * through such portals into or out of the raid lobby. On ignition, shape asks RaidRules.portal for
 * the opening, and fill places the portal blocks one tick later. The portal events test the source
 * location with ours. A player outside the lobby enters it at the spot chosen by front, and a
 * player inside leaves it. Entity travel and portal mob spawns on the frame are cancelled, while
 * portals not resting on the frame keep their vanilla behaviour.
 */
package com.f66.backrooms.raid;

import java.util.Locale;

import org.bukkit.Axis;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Orientable;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;

/** Raid portals: nether portals standing on the raid frame lead into and out of the raid lobby. */
final class RaidPortal implements Listener {

    private final Raid raid;

    RaidPortal(Raid raid) {
        this.raid = raid;
    }

    // ---- lighting ----

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent e) {
        if (!raid.enabled()) return;
        if (e.getCause() != BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL
                && e.getCause() != BlockIgniteEvent.IgniteCause.FIREBALL) return;
        Block fire = e.getBlock();
        World world = fire.getWorld();
        // Raid portals are never lit in other environments or in "bkrms_" worlds, matching the
        // world check in onPortal.
        if (world.getEnvironment() != World.Environment.NORMAL || world.getName().startsWith("bkrms_")) return;
        // The fire has to sit directly on a frame block before any shape search is run.
        if (fire.getRelative(0, -1, 0).getType() != raid.frame) return;
        RaidRules.Shape shape = shape(world, fire.getX(), fire.getY(), fire.getZ());
        // A null shape means no usable frame was found around the fire, so nothing is lit.
        if (shape == null) return;
        // fill the frame on the next tick
        Bukkit.getScheduler().runTask(raid.plugin(), () -> fill(world, shape));
    }

    /**
     * The second probe counts air, fire and soul fire as open interior, so the fire that triggered
     * the search does not block its own opening.
     */
    RaidRules.Shape shape(World world, int x, int y, int z) {
        return RaidRules.portal(
                (px, py, pz) -> world.getBlockAt(px, py, pz).getType() == raid.frame,
                (px, py, pz) -> {
                    Material m = world.getBlockAt(px, py, pz).getType();
                    return m.isAir() || m == Material.FIRE || m == Material.SOUL_FIRE;
                },
                x, y, z, raid.portalMax);
    }

    private void fill(World world, RaidRules.Shape shape) {
        Orientable data =
                (Orientable) Material.NETHER_PORTAL.createBlockData();
        data.setAxis(shape.alongX() ? Axis.X : Axis.Z);
        for (int w = 0; w < shape.width(); w++)
            for (int h = 0; h < shape.height(); h++) {
                // With alongX, x0 = 10 and width 3, the columns are x = 10, 11 and 12 at z0;
                // otherwise the width runs along z at x0.
                int bx = shape.x0() + (shape.alongX() ? w : 0);
                int bz = shape.z0() + (shape.alongX() ? 0 : w);
                // Passing false places the block without physics updates to its neighbours.
                world.getBlockAt(bx, shape.y0() + h, bz).setBlockData(data, false);
            }
        Location center = center(world, shape);
        world.playSound(center, Sound.BLOCK_END_PORTAL_SPAWN, SoundCategory.BLOCKS, 0.6f, 1.4f);
        // The spread is the half-width along the portal plane and 0.2 across it, so particles stay
        // close to the portal surface.
        world.spawnParticle(Particle.SOUL, center, 30,
                shape.alongX() ? shape.width() / 2.0 : 0.2, shape.height() / 2.0,
                shape.alongX() ? 0.2 : shape.width() / 2.0, 0.02);
        raid.plugin().getLogger().info(String.format(Locale.ROOT,
                "backrooms: raid portal lit at %s %d %d %d (%dx%d)", world.getName(),
                shape.x0(), shape.y0(), shape.z0(), shape.width(), shape.height()));
    }

    /**
     * With alongX, x0 = 10, width 3, y0 = 64 and height 4, the centre is (11.5, 66, z0 + 0.5).
     */
    static Location center(World world, RaidRules.Shape shape) {
        return new Location(world,
                shape.x0() + (shape.alongX() ? shape.width() / 2.0 : 0.5),
                shape.y0() + shape.height() / 2.0,
                shape.z0() + (shape.alongX() ? 0.5 : shape.width() / 2.0));
    }

    /** True when {@code loc} is at a portal that rests on the raid frame. */
    boolean ours(Location loc) {
        Block portal = portalBlock(loc);
        if (portal == null) return false;
        Block below = portal;
        // Walks down through at most portalMax + 1 portal blocks. If it is still on a portal block
        // when the loop stops, the frame test fails.
        for (int i = 0; i < raid.portalMax + 1 && below.getType() == Material.NETHER_PORTAL; i++)
            below = below.getRelative(0, -1, 0);
        return below.getType() == raid.frame;
    }

    /**
     * Checks the location's own block, then its four horizontal neighbours, and returns null if
     * none of them is a portal.
     */
    private static Block portalBlock(Location loc) {
        Block b = loc.getBlock();
        if (b.getType() == Material.NETHER_PORTAL) return b;
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            Block n = b.getRelative(d[0], 0, d[1]);
            if (n.getType() == Material.NETHER_PORTAL) return n;
        }
        return null;
    }

    /** A free standing spot just in front of the portal, the player's side first, facing away from it. */
    Location front(Player player) {
        Location from = player.getLocation();
        Block portal = portalBlock(from);
        if (portal == null) return from.clone();
        RaidRules.Shape shape = shape(portal.getWorld(), portal.getX(), portal.getY(), portal.getZ());
        // Without a detected shape, the axis is read from the portal block's own data.
        boolean alongX = shape != null
                ? shape.alongX()
                : ((Orientable) portal.getBlockData()).getAxis() == Axis.X;
        Vector normal = alongX ? new Vector(0, 0, 1) : new Vector(1, 0, 0);
        Vector look = from.getDirection().setY(0);
        // A player looking toward +normal stands on the negative side, so dir = -1 makes the
        // player's own side the first one tried.
        double dir = look.dot(normal) >= 0 ? -1 : 1;

        int baseY = shape != null ? shape.y0() : portal.getY();
        double centerX = shape != null
                ? (alongX ? shape.x0() + shape.width() / 2.0 : shape.x0() + 0.5)
                : portal.getX() + 0.5;
        double centerZ = shape != null
                ? (alongX ? shape.z0() + 0.5 : shape.z0() + shape.width() / 2.0)
                : portal.getZ() + 0.5;
        // Each candidate sits 1.6 blocks from the portal's centre plane at its base height. It
        // needs passable blocks at feet and head, and it faces away from the portal.
        for (double side : new double[]{dir, -dir}) {
            Location spot = new Location(portal.getWorld(),
                    centerX + normal.getX() * side * 1.6, baseY, centerZ + normal.getZ() * side * 1.6);
            if (!spot.getBlock().isPassable()) continue;
            if (!spot.clone().add(0, 1, 0).getBlock().isPassable()) continue;
            spot.setDirection(normal.clone().multiply(side));
            return spot;
        }
        // If both sides are blocked, the player keeps their current location.
        return from.clone();
    }

    // ---- portal traversal ----

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortal(PlayerPortalEvent e) {
        if (e.getCause() != PlayerTeleportEvent.TeleportCause.NETHER_PORTAL) return;
        Player player = e.getPlayer();
        World world = player.getWorld();
        boolean inLobby = raid.lobby().in(player);
        // Inside the lobby any world qualifies, so a portal there can always take the player back
        // out.
        if (!inLobby && (world.getEnvironment() != World.Environment.NORMAL || world.getName().startsWith("bkrms_")))
            return;
        if (!ours(e.getFrom())) return; // vanilla nether portals keep working untouched
        // Cancelling stops the vanilla teleport, and the raid moves the player instead.
        e.setCancelled(true);
        if (inLobby) raid.leaveLobby(player);
        else raid.enterLobby(player, front(player));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPortal(EntityPortalEvent e) {
        // A null world is ruled out before ours reads any blocks.
        if (e.getFrom().getWorld() == null) return;
        if (ours(e.getFrom())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        if (e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NETHER_PORTAL) return;
        // Only the block directly under the spawn point is checked against the frame material.
        if (e.getLocation().getBlock().getRelative(0, -1, 0).getType() == raid.frame) e.setCancelled(true);
    }
}
