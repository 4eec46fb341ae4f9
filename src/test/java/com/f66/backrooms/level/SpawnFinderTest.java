/*
 * Checks spawn-spot search and view geometry on a flat world. Before each test, the nine chunks
 * around the origin are loaded and one player is placed at x 0.5, y -60, z 0.5 with yaw 0.
 * SpawnFinder.nearestFree and FearPlaces.standing must choose a cell with solid ground below and
 * open cells above. FearPlaces.looking, behind and ahead are measured against that fixed position
 * and look, using the away helper for horizontal distance.
 */
package com.f66.backrooms.level;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;
import com.f66.backrooms.fear.FearPlaces;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SpawnFinder and FearPlaces on the stand-in's flat "world": grass at y -61, open air from -60 up. */
class SpawnFinderTest {

    @TempDir
    File dir;
    TestServer ts;
    World world;
    CraftPlayer alice;

    @BeforeEach
    void start() {
        ts = new TestServer(dir);
        world = Bukkit.getWorld("world");
        // Chunks -1 to 1 on both axes cover blocks -16 to 31 on x and z. The probe at 5, 5 and
        // every spot up to about 11 blocks from the player therefore falls in loaded chunks.
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                world.getChunkAt(cx, cz);
            }
        }
        alice = ts.server.join("Alice");
        alice.teleport(new Location(world, 0.5, -60, 0.5, 0, 0));   // yaw 0: looking +z
    }

    @AfterEach
    void stop() {
        ts.close();
    }

    /** Horizontal distance from Alice's feet. */
    private double away(Location spot) {
        // The 0.5 offsets are the player's x and z from start. Height is left out, so only ground
        // distance is compared.
        return Math.hypot(spot.getX() - 0.5, spot.getZ() - 0.5);
    }

    @Test
    void aStandableSpotNeedsSolidBelowAndTwoOpenCells() {
        // With radius 0 only the column at x 5, z 5 is searched. Grass at -61 with air at -60 and
        // -59 gives -60. With stone at -59, the answer is -58, standing on that stone. With stone
        // at -57 as well, -58 loses its head room and null is expected, even though -56 would have
        // stone below and air above.
        assertEquals(-60, SpawnFinder.nearestFree(world, 5, -60, 5, 0).getBlockY());
        world.getBlockAt(5, -59, 5).setType(Material.STONE);    // no head room at -60
        assertEquals(-58, SpawnFinder.nearestFree(world, 5, -60, 5, 0).getBlockY());
        assertEquals(-58, FearPlaces.standing(world, 5, -60, 5).getBlockY());
        world.getBlockAt(5, -57, 5).setType(Material.STONE);    // nor at -58
        assertNull(SpawnFinder.nearestFree(world, 5, -60, 5, 0));
    }

    @Test
    void lookingIsWithinTheAngleOfTheEyes() {
        Location eye = alice.getEyeLocation();
        // The target is 10 blocks ahead along +z and tan(30°) × 10 ≈ 5.77 blocks to the side, at
        // eye height, so it lies 30 degrees off the look. Passing at 45 and failing at 20 shows
        // the last argument is the largest allowed angle from the look, in degrees.
        Location thirtyDegreesOff = eye.clone().add(Math.tan(Math.toRadians(30)) * 10, 0, 10);
        assertTrue(FearPlaces.looking(alice, thirtyDegreesOff, 45));
        assertFalse(FearPlaces.looking(alice, thirtyDegreesOff, 20));
    }

    @Test
    void behindIsAtTheAskedDistanceBehindTheLook() {
        Location spot = FearPlaces.behind(alice, 6);
        assertNotNull(spot);
        // Yaw 0 faces +z, so a spot behind must have z below the player's 0.5. Its distance need
        // only be within one block of 6.
        assertTrue(spot.getZ() < 0.5);
        assertEquals(6, away(spot), 1.0);
    }

    @Test
    void aheadStaysBetweenTheAskedDistancesInFront() {
        // The spot is sampled 20 times, so any variation in ahead's choice is covered. Each sample
        // must be in front (z above 0.5) and within one block of the 4 to 10 range.
        for (int i = 0; i < 20; i++) {
            Location spot = FearPlaces.ahead(alice, 4, 10, 30, 10);
            assertNotNull(spot);
            assertTrue(spot.getZ() > 0.5);
            assertTrue(away(spot) >= 3 && away(spot) <= 11, spot.toString());
        }
    }
}
