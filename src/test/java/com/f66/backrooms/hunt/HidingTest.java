/*
 * Checks the hiding rules for Alice in a level 0 closet, with Bob as the hunter. The hide helper
 * finds a closet cell near her arrival, puts her in it, and stands Bob a set distance straight out
 * of its door. The tests then read Hiding.state for her against him. The first covers sprinting
 * giving her away and draining her breath, ejection, and the mirror's timed hiding. The second
 * covers the hearing radius, settling in, and the closet checks for door, walls and marker.
 */
package com.f66.backrooms.hunt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.f66.backrooms.TestServer;
import com.f66.backrooms.fear.Scares;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Door;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ServerConsole;

class HidingTest {

    @TempDir
    File dir;
    /**
     * Set by hide at the start of each test and shared with the test body.
     */
    CraftPlayer alice;
    CraftPlayer bob;
    Hiding hiding;

    /** Alice in a closet generated near her arrival in level 0; Bob, the hunter, {@code away} blocks out of its door. */
    private Block hide(TestServer ts, int away) {
        hiding = ts.plugin.getHiding();
        alice = ts.server.join("Alice");
        bob = ts.server.join("Bob");
        ts.plugin.getTransitionManager().moveTo(alice, "level_0");
        ts.plugin.getTransitionManager().moveTo(bob, "level_0");
        ts.server.tick(40);
        Block start = alice.getLocation().getBlock();
        // Walks a 129 by 129 square centred on Alice's block: i % 129 - 64 gives x and i / 129 -
        // 64 gives z, so i = 0 is the corner (-64, -64) and i = 16640 the corner (64, 64).
        for (int i = 0; i < 129 * 129; i++) {
            Block cell = start.getRelative(i % 129 - 64, 0, i / 129 - 64);
            // A cell is only a candidate when the block below is the hiding marker; closetDoor
            // then confirms a whole closet, and a null door moves the search on.
            if (cell.getRelative(0, -1, 0).getType() == hiding.marker()) {
                alice.teleport(cell.getLocation().add(0.5, 0, 0.5));
                Block door = hiding.closetDoor(alice);
                if (door != null) {
                    // The door sits one block from the cell along x or z, so that offset times
                    // away puts Bob away blocks further out in the same direction, centred on the
                    // block.
                    bob.teleport(door.getLocation().add(0.5 + (door.getX() - cell.getX()) * away, 0,
                            0.5 + (door.getZ() - cell.getZ()) * away));
                    return door;
                }
            }
        }
        // fail throws, so this return is never reached; it only gives the method a Block-typed
        // value.
        return fail("no closet around " + start);
    }

    @Test
    void sprintingIsHeardInAClosetAndEmptiesTheBarEjectThrowsOutAndTheMirrorHidesForItsTime() {
        try (TestServer ts = new TestServer(dir)) {
            Block door = hide(ts, 6);
            assertEquals(Hiding.HIDDEN, hiding.state(alice, bob));
            // Thirty ticks let her settle in, so the sprint that follows counts as noise.
            ts.server.tick(30);
            ServerConsole.line(ts.server, "sprint Alice on");
            ts.server.tick();
            assertEquals(Hiding.SPOTTED, hiding.state(alice, bob));
            // 205 ticks is just over the ten seconds (200 ticks) of breath, so the bar is empty:
            // sprinting has stopped and a new sprint command is refused.
            ts.server.tick(205);
            assertFalse(alice.isSprinting(), "out of breath after 10 s");
            ServerConsole.line(ts.server, "sprint Alice on");
            assertFalse(alice.isSprinting(), "not on an empty bar");

            // eject opens the door and plays the door-break sound, and closetDoor then finds no
            // closet, so she drops to NONE.
            hiding.eject(alice);
            assertNull(hiding.closetDoor(alice));
            assertTrue(((Door) door.getBlockData()).isOpen());
            assertTrue(alice.seen().stream().anyMatch(l -> l.startsWith("sound: entity.zombie.break_wooden_door")));
            assertEquals(Hiding.NONE, hiding.state(alice, bob));
            // The mirror hides her for 100 ticks wherever she stands; after 101 ticks she is back
            // to NONE.
            hiding.mirror(alice, 100);
            assertEquals(Hiding.HIDDEN, hiding.state(alice, bob));
            ts.server.tick(101);
            assertEquals(Hiding.NONE, hiding.state(alice, bob));
        }
    }

    @Test
    void onlyAWholeClosedClosetHidesAndOnlyNoiseAfterSettlingWithinHearingGivesAway() {
        try (TestServer ts = new TestServer(dir)) {
            Block door = hide(ts, 15);   // beyond hear_radius
            Block cell = alice.getLocation().getBlock();
            assertEquals(Hiding.HIDDEN, hiding.state(alice, bob));
            ts.server.tick(30);
            ServerConsole.line(ts.server, "jump Alice");
            assertEquals(Hiding.HIDDEN, hiding.state(alice, bob), "too far to hear");
            bob.teleport(door.getLocation().add(0.5 + (door.getX() - cell.getX()) * 6, 0, 0.5 + (door.getZ() - cell.getZ()) * 6));
            // Six seconds near the door; forget then resets her, so the next jump comes before she
            // has settled and is still not heard.
            ts.server.tick(20 * 6);
            hiding.forget(alice.getUniqueId());
            assertEquals(Hiding.HIDDEN, hiding.state(alice, bob));
            ServerConsole.line(ts.server, "jump Alice");
            assertEquals(Hiding.HIDDEN, hiding.state(alice, bob), "not settled in yet");

            // Each closet part is undone and restored in turn, and each must make closetDoor null:
            // an open door, then the wall opposite the door (the door's offset mirrored through
            // the cell), then the marker floor.
            Scares.setOpen(door, true);
            assertNull(hiding.closetDoor(alice), "an open door hides no one");
            Scares.setOpen(door, false);
            Block back = cell.getRelative(cell.getX() - door.getX(), 0, cell.getZ() - door.getZ());
            back.setType(Material.AIR);
            assertNull(hiding.closetDoor(alice), "a wall missing");
            back.setType(Material.STONE);
            assertEquals(door, hiding.closetDoor(alice));
            cell.getRelative(0, -1, 0).setType(Material.STONE);
            assertNull(hiding.closetDoor(alice), "no marker");
        }
    }
}
