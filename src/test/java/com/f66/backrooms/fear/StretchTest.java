/*
 * Checks the stretch scare. While the only wall is three blocks ahead, it accepts the card but
 * sends nothing. Once the wall sits ten blocks ahead, it sends Alice block changes and block
 * displays that Bob, one block beside her, cannot see. After 100 more ticks the real blocks are
 * resent, a warden heartbeat is the last thing she hears, and the displays are gone.
 */
package com.f66.backrooms.fear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StretchTest {

    @TempDir
    File dir;

    @Test
    void theWallAheadStretchesForThePlayerAloneOnceItStandsFarEnough() {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = Hall.alice(ts, 14);
            CraftPlayer bob = ts.server.join("Bob");
            bob.teleport(alice.getLocation().add(1, 0, 0));
            for (int x = -3; x <= 3; x++) {
                Hall.column(alice, x, 3, Material.STONE);   // 3 blocks: too close
            }
            // play accepts the card even though the wall is too close; the zero count after 10
            // ticks shows nothing was sent yet.
            assertTrue(Hall.play(ts, "stretch", alice));
            ts.server.tick(10);
            assertEquals(0, Hall.count(alice, 0, "blocks: "));

            for (int x = -3; x <= 3; x++) {   // the card waits: a wall 10 blocks ahead will do
                Hall.column(alice, x, 3, Material.AIR);
                Hall.column(alice, x, 10, Material.STONE);
            }
            ts.server.tick(5);
            assertEquals(1, Hall.count(alice, 0, "blocks: "));
            assertEquals(0, Hall.count(bob, 0, "blocks: "));
            // Displays are gathered from a 20 by 8 by 20 box around Alice, and each must be
            // visible to her and hidden from Bob.
            List<Entity> shown = alice.getNearbyEntities(20, 8, 20).stream().filter(BlockDisplay.class::isInstance).toList();
            assertFalse(shown.isEmpty());
            assertTrue(shown.stream().allMatch(e -> alice.canSee(e) && !bob.canSee(e)));

            // After 100 ticks a second 'blocks: ' line restores the real blocks, and every display
            // found earlier must no longer be valid.
            ts.server.tick(100);
            assertEquals(2, Hall.count(alice, 0, "blocks: "), "the real blocks sent back");
            assertTrue(alice.seen().get(alice.seen().size() - 1).startsWith("sound: entity.warden.heartbeat"));
            assertTrue(shown.stream().noneMatch(Entity::isValid));
        }
    }
}
