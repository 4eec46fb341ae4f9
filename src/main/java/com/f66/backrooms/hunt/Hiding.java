package com.f66.backrooms.hunt;

import com.f66.backrooms.player.Stamina;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Tracks whether players are hiding in closets, and whether a hunting entity can see or hear them.
 * A closet is a cell on the marker block with head room, a roof, three walls and one closed door.
 */
public final class Hiding {

    public static Hiding current;

    public static final int NONE = 0;
    public static final int HIDDEN = 1;
    /** Hidden in a closet, but heard making noise nearby. */
    public static final int SPOTTED = 2;

    /** The four horizontal neighbours of a cell. */
    private static final org.bukkit.block.BlockFace[] SIDES = {
        org.bukkit.block.BlockFace.NORTH, org.bukkit.block.BlockFace.SOUTH,
        org.bukkit.block.BlockFace.EAST, org.bukkit.block.BlockFace.WEST};

    private final Map<UUID, State> states = new HashMap<>();
    private Stamina stamina;
    private Material marker = Material.STRIPPED_BIRCH_WOOD;
    private double sight = 40.0, hear = 12.0;

    public void setStamina(Stamina stamina) { this.stamina = stamina; }

    public void loadConfig(ConfigurationSection c) {
        if (c == null) return;
        Material m = Material.matchMaterial(c.getString("marker", "STRIPPED_BIRCH_WOOD"));
        if (m != null && m.isBlock() && m.isSolid()) this.marker = m;
        this.sight = Math.max(4, c.getDouble("sight_range", 40));
        this.hear = Math.max(0, c.getDouble("hear_radius", 12));
    }

    public Material marker() { return marker; }

    /**
     * Whether a cell has the closet shape: passable body, marker below, head room, a roof,
     * exactly one door and three walls.
     */
    public static boolean closetShape(boolean bodyPassable, boolean marker, boolean headRoom,
                                      boolean dark, int doors, int walls) {
        return bodyPassable && marker && headRoom && dark && doors == 1 && walls == 3;
    }

    /**
     * The closed door of the closet the player is in, or null when they are not hiding.
     */
    public Block closetDoor(Player player) {
        Block cell = closetCell(player);
        return cell == null ? null : closetAt(cell);
    }

    private Block closetCell(Player player) {
        Block foot = player.getLocation().getBlock();
        if (closetAt(foot) != null) return foot;   // standing inside the closet
        if (!Tag.DOORS.isTagged(foot.getType())) return null;
        // standing in the doorway: find the closet cell whose door this is
        for (BlockFace f : SIDES) {
            Block c = foot.getRelative(f);
            if (foot.equals(closetAt(c))) return c;
        }
        return null;
    }

    private Block closetAt(Block cell) {
        Block head = cell.getRelative(BlockFace.UP);
        boolean bodyPassable = cell.isPassable() && !Tag.DOORS.isTagged(cell.getType());
        boolean headRoom = head.isPassable();
        boolean ceilingAbove = head.getRelative(BlockFace.UP).getType().isOccluding();
        boolean marked = cell.getRelative(BlockFace.DOWN).getType() == marker;
        if (!(bodyPassable && headRoom && ceilingAbove && marked)) return null;

        Block door = null;
        int doors = 0, walls = 0;
        for (BlockFace f : SIDES) {
            Block side = cell.getRelative(f);
            if (Tag.DOORS.isTagged(side.getType())) { doors++; door = side; continue; }
            if (side.getType().isOccluding() && side.getRelative(BlockFace.UP).getType().isOccluding()) walls++;
        }
        if (!closetShape(true, true, true, true, doors, walls)) return null;
        // An open door hides no one.
        if (door.getBlockData() instanceof org.bukkit.block.data.Openable o && o.isOpen()) return null;
        return door;
    }

    /** Whether the entity has a clear line of sight to the player within sight range. */
    public boolean sees(Entity entity, Player player) {
        if (entity == null || !entity.isValid() || entity.getWorld() != player.getWorld()) return false;
        org.bukkit.Location from = entity instanceof org.bukkit.entity.LivingEntity le
            ? le.getEyeLocation() : entity.getLocation().add(0, 1.5, 0);
        org.bukkit.util.Vector toPlayer = player.getEyeLocation().toVector().subtract(from.toVector());
        double dist = toPlayer.length();
        if (dist > sight) return false;
        if (dist < 0.5) return true;
        return player.getWorld().rayTraceBlocks(from, toPlayer.normalize(), dist,
            org.bukkit.FluidCollisionMode.NEVER, true) == null;
    }

    /** The player's hiding state against the hunting entity: NONE, HIDDEN or SPOTTED. */
    public int state(Player player, Entity killer) {
        State s = states.computeIfAbsent(player.getUniqueId(), k -> new State());
        int now = org.bukkit.Bukkit.getCurrentTick();
        if (now - s.askedAt > 100) { s.hiddenSince = 0; s.spotted = false; s.lastSeen = null; } // not asked for a while: start fresh
        s.askedAt = now;
        boolean mirrored = now < s.mirrorUntil;     // the mirror effect counts as hidden
        if (!mirrored && sees(killer, player)) {
            s.lastSeenTick = now;
            s.lastSeen = player.getLocation();
        }
        boolean hiding = closetDoor(player) != null || mirrored;
        if (!hiding) { s.hiddenSince = 0; s.spotted = false; return NONE; }
        if (mirrored) return HIDDEN;
        if (s.hiddenSince == 0) { s.hiddenSince = now; s.spotted = false; }
        // Noise made after settling in, within hearing range of the entity, gives the hider away.
        if (!s.spotted && stamina != null && stamina.lastNoise(player) > s.hiddenSince + 20
                && killer != null && killer.getWorld() == player.getWorld()
                && killer.getLocation().distance(player.getLocation()) <= hear) s.spotted = true;
        return s.spotted ? SPOTTED : HIDDEN;
    }

    /** Where the player was last seen, or null. */
    public org.bukkit.Location lastSeen(Player player) {
        State s = states.get(player.getUniqueId());
        return s == null || s.lastSeen == null ? null : s.lastSeen.clone();
    }

    /** The spot just outside the player's closet door, or outside a door beside them. */
    public org.bukkit.Location doorFront(Player player) {
        Block cell = closetCell(player);
        Block door = cell == null ? null : closetAt(cell);
        if (door == null) door = openDoorNear(player); // fall back to any door beside the player
        if (door == null) return null;
        Block from = cell != null ? cell : player.getLocation().getBlock();
        org.bukkit.util.Vector out = door.getLocation().toVector().subtract(from.getLocation().toVector());
        return door.getLocation().add(out).add(0.5, 0, 0.5);
    }

    /** Any door directly beside the player. */
    private Block openDoorNear(Player player) {
        Block foot = player.getLocation().getBlock();
        for (BlockFace f : SIDES) {
            Block c = foot.getRelative(f);
            if (Tag.DOORS.isTagged(c.getType())) return c;
        }
        return null;
    }

    /** Bursts the door open and pushes the player out of the closet. */
    public void eject(Player player) {
        Block cell = closetCell(player);
        Block door = cell == null ? null : closetAt(cell);
        if (door == null) door = openDoorNear(player); // fall back to any door beside the player
        if (door == null) return;
        open(door);
        Block from = cell != null ? cell : player.getLocation().getBlock();
        org.bukkit.util.Vector out = door.getLocation().toVector().subtract(from.getLocation().toVector());
        org.bukkit.Location spill = door.getLocation().add(out).add(0.5, 0, 0.5);
        spill.setYaw(player.getLocation().getYaw());
        spill.setPitch(player.getLocation().getPitch());
        if (spill.getBlock().isPassable() && spill.clone().add(0, 1, 0).getBlock().isPassable())
            player.teleport(spill); // only when there is room on the other side of the door
        player.setVelocity(out.clone().multiply(0.45).setY(0.25));
        door.getWorld().playSound(door.getLocation(),
            org.bukkit.Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, org.bukkit.SoundCategory.HOSTILE, 1f, 0.8f);
        State s = states.get(player.getUniqueId());
        if (s != null) { s.hiddenSince = 0; s.spotted = false; }
    }

    private static void open(Block door) {
        org.bukkit.block.data.BlockData data = door.getBlockData();
        if (!(data instanceof org.bukkit.block.data.Openable o)) return;
        o.setOpen(true);
        door.setBlockData(o, false);
        Block other = data instanceof org.bukkit.block.data.Bisected b
            && b.getHalf() == org.bukkit.block.data.Bisected.Half.BOTTOM
            ? door.getRelative(BlockFace.UP) : door.getRelative(BlockFace.DOWN);
        if (other.getBlockData() instanceof org.bukkit.block.data.Openable so) {
            so.setOpen(true);
            other.setBlockData(so, false);
        }
    }

    /** Counts the player as hidden for the given number of ticks. */
    public void mirror(Player player, int durationTicks) {
        states.computeIfAbsent(player.getUniqueId(), k -> new State()).mirrorUntil =
            org.bukkit.Bukkit.getCurrentTick() + durationTicks;
    }

    /** Records a sighting of the player at their current location. */
    public void seen(Player player) {
        State s = states.computeIfAbsent(player.getUniqueId(), k -> new State());
        s.lastSeenTick = org.bukkit.Bukkit.getCurrentTick();
        s.lastSeen = player.getLocation();
    }

    public void forget(UUID id) { states.remove(id); }

    private static final class State {
        int lastSeenTick = -1_000_000;
        org.bukkit.Location lastSeen;
        int hiddenSince;
        boolean spotted;
        int mirrorUntil;
        int askedAt;
    }
}
