/*
 * Plays one corridor loop from end to end. The player enters level_0 with the director paused, and
 * a spruce door near the arrival point is found. Forcing the loop and then right-clicking that
 * door puts the player in the corridor. walk moves the player in quarter-block steps through
 * corridor coordinates: u along, v across. loop.laps and loop.in then show the jump back each lap,
 * the pocket door holding before three laps and letting out after, and loop.max_seconds releasing
 * by wall-clock time. origin, dx and dz are set inside the test before walk is first called.
 */
package com.f66.backrooms.loop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Door;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoopTest {

    @TempDir
    File dir;
    TestServer ts;
    CraftPlayer alice;
    Loop loop;
    /** The corridor: its first cell, the way along it and the way across. */
    Location origin;
    /**
     * dx and dz are the unit step along the corridor, the opposite of the found door's facing.
     * walk derives the across direction as (-dz, dx).
     */
    int dx;
    int dz;

    @BeforeEach
    void start() {
        ts = new TestServer(dir);
        loop = ts.plugin.getLoop();
        alice = ts.server.join("Alice");
        assertTrue(ts.plugin.getTransitionManager().moveTo(alice, "level_0"));
        ts.plugin.getDirector().pause(alice, true);
    }

    @AfterEach
    void stop() {
        ts.close();
    }

    private void click(Block b) {
        // Fires a main-hand right-click on the block's top face with no item, so the plugin's door
        // listeners react as to a player.
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_BLOCK, null, b,
                BlockFace.UP, EquipmentSlot.HAND, null));
    }

    /** Walks at a quarter block a tick to (u along, v across) of the corridor; false when it jumps a lap first. */
    private boolean walk(double u, double v) {
        // The walk ends early, returning false, when the lap count changes or the player leaves
        // the loop; false therefore marks a jump.
        int laps = loop.laps(alice);
        // At most 400 steps of a quarter block each, so a single walk covers no more than 100
        // blocks.
        for (int i = 0; i < 400 && loop.laps(alice) == laps && loop.in(alice); i++) {
            // Corridor to world: u - 0.5 along (dx, dz) and v along (-dz, dx), from the origin
            // cell's centre. Example: with dx 1, dz 0, u 10.5 and v 4, x = 0.5 + 10 = 10.5 and z =
            // 0.5 + 4 = 4.5 from the origin.
            Location to = origin.clone().add(0.5 + (u - 0.5) * dx - v * dz, 0, 0.5 + (u - 0.5) * dz + v * dx);
            Vector way = to.toVector().subtract(alice.getLocation().toVector()).setY(0);
            if (way.length() < 0.05) return true;
            // Each step is capped at 0.25 blocks; the last, shorter step lands exactly on the
            // target. The player faces the way of travel, and one tick follows every step.
            Location next = alice.getLocation().add(way.length() > 0.25 ? way.normalize().multiply(0.25) : way);
            next.setDirection(way);
            alice.teleport(next);
            ts.server.tick();
        }
        return false;
    }

    @Test
    void aForcedDoorLeadsIntoTheCorridorLapsChangeItThePocketDoorLetsOutAfterMinLoopsTheClockAfterMaxSeconds()
            throws InterruptedException {
        Location c = alice.getLocation();
        Block door = null;
        // Scans an 80 by 80 square at arrival height, row by row. i % 80 - 40 is the x offset and
        // i / 80 - 40 the z offset, so i 0 is (-40, -40) and i 6399 is (39, 39). Only a door's
        // lower half is taken.
        for (int i = 0; i < 80 * 80 && door == null; i++) {
            Block b = c.clone().add(i % 80 - 40, 0, i / 80 - 40).getBlock();
            if (b.getType() == Material.SPRUCE_DOOR && ((Door) b.getBlockData()).getHalf() == Bisected.Half.BOTTOM) door = b;
        }
        assertNotNull(door);
        BlockFace facing = ((Door) door.getBlockData()).getFacing();
        // The player stands one block out on the side the door faces, and the along direction
        // points the opposite way, through the door.
        alice.teleport(door.getLocation().add(0.5 + facing.getModX(), 0, 0.5 + facing.getModZ()));
        dx = -facing.getModX();
        dz = -facing.getModZ();

        // The force comes before the click, and the test relies on that click leading into the
        // corridor.
        loop.force(alice);
        click(door);
        ts.server.tick(20);
        alice.teleport(door.getLocation().add(0.5, 0, 0.5));   // on the threshold
        ts.server.tick(2);
        // Two ticks on the threshold must leave the player in the loop with no laps. The cell
        // underfoot becomes the corridor origin, and the cell one step back against the along
        // direction must hold the pocket door.
        assertTrue(loop.in(alice));
        assertEquals(0, loop.laps(alice));
        origin = alice.getLocation().getBlock().getLocation();
        Block pocket = origin.clone().add(-dx, 0, -dz).getBlock();
        assertTrue(pocket.getBlockData() instanceof Door);

        walk(2, 0);
        // Before any lap, the pocket door keeps the player inside and plays the iron door close
        // sound.
        click(pocket);
        assertTrue(loop.in(alice), "not before the laps");
        assertTrue(alice.seen().stream().anyMatch(l -> l.startsWith("sound: block.iron_door.close")));

        // a lap: along, across the bend, along the next stretch, across again: it jumps back a stretch
        for (int lap = 1; lap <= 3; lap++) {
            // Each lap goes to u 10.5, across to v 4, on to u 22.5, across to v 8, then heads for
            // u 26. walk must return false on that last stretch because the jump cuts it short,
            // after which laps equals the lap number. The walk to (12.5, 4) readies the next lap.
            walk(10.5, 0);
            walk(10.5, 4);
            walk(22.5, 4);
            walk(22.5, 8);
            assertFalse(walk(26, 8));
            assertEquals(lap, loop.laps(alice));
            walk(12.5, 4);
        }
        // Some block change to calcite must have reached the player during the laps.
        assertTrue(alice.seen().stream().anyMatch(l -> l.startsWith("block: ") && l.endsWith("minecraft:calcite")),
                "the lamp of lap 2 is out");

        // After three laps, the player walks back to u 1.5 by the pocket door and clicks it. They
        // must be out of the loop, blinded, and within two blocks of the real door's centre.
        walk(10.5, 4);
        walk(10.5, 0);
        walk(1.5, 0);
        click(pocket);
        ts.server.tick(2);
        assertFalse(loop.in(alice));
        assertTrue(alice.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertTrue(alice.getLocation().distance(door.getLocation().add(0.5, 0, 0.5)) < 2, "back at the real door");

        // after loop.max_seconds (at least 30, real time) it lets out wherever one is
        ts.plugin.getConfig().set("loop.max_seconds", 30);
        // Reloading the loop section makes the new max_seconds take effect before entering.
        loop.loadConfig(ts.plugin.getConfig().getConfigurationSection("loop"));
        Location before = alice.getLocation();
        assertTrue(loop.enterNow(alice));
        // 800 ticks are 40 seconds of game time and do not end the loop, so the limit runs on real
        // time. Sleeping 30.5 seconds passes it, and three ticks let the plugin act.
        ts.server.tick(20 * 40);
        assertTrue(loop.in(alice));
        Thread.sleep(30_500);
        ts.server.tick(3);
        assertFalse(loop.in(alice));
        // Released in place, within one block of where the loop began.
        assertTrue(alice.getLocation().distance(before) < 1);
    }
}
