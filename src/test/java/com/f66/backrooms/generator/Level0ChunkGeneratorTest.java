/*
 * Checks the closets of the level 0 generator. It scans the chunks around the origin for the first
 * column whose block one below the floor is Closets.MARKER. The cell above that marker must be
 * passable for two blocks with an occluding roof. It must be enclosed by exactly three two-high
 * occluding walls and one closed door.
 */
package com.f66.backrooms.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Door;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Level0ChunkGeneratorTest {

    private static final int FLOOR_Y = 20;   // level_0.yml generator.floor_y

    @TempDir
    File dir;

    /** The inside cell of the first closet found in the generated chunks around the origin. */
    private static Block closet(World world) {
        // Scans a 9 by 9 grid of chunks, 81 in all, from -4 to 4; getChunkAt loads or generates
        // each one before its 256 columns are read.
        for (int cx = -4; cx <= 4; cx++) {
            for (int cz = -4; cz <= 4; cz++) {
                world.getChunkAt(cx, cz);
                for (int x = cx * 16; x < cx * 16 + 16; x++) {
                    for (int z = cz * 16; z < cz * 16 + 16; z++) {
                        // The marker is looked for one block below FLOOR_Y, so the returned cell
                        // is the block standing on it at FLOOR_Y.
                        if (world.getType(x, FLOOR_Y - 1, z) == Closets.MARKER) {
                            return world.getBlockAt(x, FLOOR_Y, z);
                        }
                    }
                }
            }
        }
        // Null when no chunk in the grid holds a closet; the test's assertNotNull then fails.
        return null;
    }

    @Test
    void aGeneratedClosetHasThreeWallsARoofAndOneClosedDoor() {
        try (TestServer ts = new TestServer(dir)) {
            Block cell = closet(ts.plugin.getLevelRegistry().getWorld("level_0"));
            assertNotNull(cell);
            assertTrue(cell.isPassable());
            assertTrue(cell.getRelative(0, 1, 0).isPassable());
            assertTrue(cell.getRelative(0, 2, 0).getType().isOccluding());
            int walls = 0, doors = 0;
            // A side counts as a door if its block data is a Door, which must be closed, or as a
            // wall if it and the block above are both occluding. Anything else counts as neither,
            // so the totals of 1 and 3 also rule out an open side.
            for (BlockFace side : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
                Block b = cell.getRelative(side);
                if (b.getBlockData() instanceof Door door) {
                    doors++;
                    assertFalse(door.isOpen());
                } else if (b.getType().isOccluding() && b.getRelative(0, 1, 0).getType().isOccluding()) {
                    walls++;
                }
            }
            assertEquals(1, doors);
            assertEquals(3, walls);
        }
    }
}
