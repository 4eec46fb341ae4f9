/*
 * Holds the state of one raid area: its centre column, spawn height, a fixed-size array of spot
 * locations filled in as they are found, and lists of doors and rooms. Door lookup matches either
 * of a door's two stacked blocks.
 */
package com.f66.backrooms.raid;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.BlockDisplay;

final class RaidArea {

    final String level;
    final World world;
    final int index;
    final int cx, cz;
    final int spawnY;
    final Location[] spots;            // found spot positions, null where not yet found

    final List<Door> doors = new ArrayList<>();
    final List<Room> rooms = new ArrayList<>();
    Location keyChest;
    int chests, pending;
    int doorTries;
    boolean ready;
    RaidRun run;

    RaidArea(String level, World world, int index, int cx, int cz, int spawnY, int spots) {
        this.level = level;
        this.world = world;
        this.index = index;
        this.cx = cx;
        this.cz = cz;
        this.spawnY = spawnY;
        this.spots = new Location[spots];
    }

    /**
     * Horizontal distance only, with y ignored; for example, a point at (3, 4) from a centre at
     * (0, 0) gives 5.
     */
    double distance(double x, double z) {
        double dx = x - cx, dz = z - cz;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Scans the doors in order and returns the first that covers the block, or null if none does.
     */
    Door door(int x, int y, int z) {
        for (Door d : doors) if (d.is(x, y, z)) return d;
        return null;
    }

    /**
     * Counts the non-null slots, so the result runs from 0 to the size given at construction.
     */
    int spotsFound() {
        int n = 0;
        for (Location s : spots) if (s != null) n++;
        return n;
    }

    static final class Door {
        final Location at;             // lower door block
        final BlockFace facing;        // side the front square lies on
        final Kind kind;
        BlockDisplay glow;

        Door(Location at, BlockFace facing, Kind kind) {
            this.at = at;
            this.facing = facing;
            this.kind = kind;
        }

        /**
         * Matches the lower block or the one above it.
         */
        boolean is(int x, int y, int z) {
            return x == at.getBlockX() && z == at.getBlockZ()
                && (y == at.getBlockY() || y == at.getBlockY() + 1);
        }

        /** The centre of the square in front of the door. */
        Location front() {
            // The 0.5 offsets centre the result on the block; for example, NORTH from a door at
            // (10, 64, 10) gives (10.5, 64, 9.5).
            return at.clone().add(facing.getModX() + 0.5, 0, facing.getModZ() + 0.5);
        }
    }

    static final class Room {
        final int x, y, z;
        boolean woken;

        Room(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    enum Kind {
        OPEN,
        TIMED,
        KEY
    }
}
