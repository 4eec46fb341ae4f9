/*
 * Checks the Director's apparition cards in level 0 using the Hall helpers. With Alice walled in,
 * every card refuses to start. With the space cleared, each card brings its kind of entity near
 * her within a bounded number of ticks. The rails helper follows the minecart card from laying its
 * track to removing it again.
 */
package com.f66.backrooms.fear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Bat;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Minecart;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApparitionsTest {

    @TempDir
    File dir;

    /**
     * Counts RAIL blocks at the height of her feet over x -24..24 and z 0..24, which is only the
     * area ahead of her, since Hall.alice faces her toward +z; that is 49 × 25 = 1225 cells.
     */
    private static int rails(CraftPlayer p) {
        int n = 0;
        for (int x = -24; x <= 24; x++) {
            for (int z = 0; z <= 24; z++) {
                n += p.getLocation().getBlock().getRelative(x, 0, z).getType() == Material.RAIL ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void eachApparitionShowsItselfInLevel0WhereThePlaceAllowsIt() {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = Hall.alice(ts, 0);
            // Stone fills y 20..23 within 14 blocks, leaving only her own two cells, so no card
            // has room.
            Hall.fill(alice, 14, 20, 23, Material.STONE);   // walled in
            for (String card : new String[]{"crosser", "peeker", "bat", "runner", "minecart"}) {
                assertFalse(Hall.play(ts, card, alice), card);
            }
            // Clears a wider radius of 24, giving every card its place.
            Hall.fill(alice, 24, 20, 23, Material.AIR);

            assertTrue(Hall.play(ts, "crosser", alice));
            assertTrue(Hall.appears(ts, alice, Mannequin.class, 220));
            ts.server.tick(80);
            assertTrue(Hall.play(ts, "peeker", alice));
            assertTrue(Hall.appears(ts, alice, ItemDisplay.class, 220));
            ts.server.tick(80);
            // Once the peeker has been seen, a check of a single tick finds no ItemDisplay left.
            assertFalse(Hall.appears(ts, alice, ItemDisplay.class, 1), "seen, it is gone");
            assertTrue(Hall.play(ts, "bat", alice));
            assertTrue(Hall.appears(ts, alice, Bat.class, 220));
            ts.server.tick(80);

            // rails across her view, their far end behind a wall; a cart rolls once she looks, then the rails go
            for (int x = 2; x <= 12; x++) {
                // The stone columns at z 6 from x 2 to 12 form the wall that hides the far end of
                // the rails.
                Hall.column(alice, x, 6, Material.STONE);
            }
            assertTrue(Hall.play(ts, "minecart", alice));
            assertTrue(rails(alice) >= 3);
            assertTrue(Hall.appears(ts, alice, Minecart.class, 1));
            // Waits at most 30 seconds, stopping as soon as the rails are gone.
            for (int t = 0; t < 30 && rails(alice) > 0; t++) {
                ts.server.tick(20);
            }
            assertEquals(0, rails(alice));

            // a sweep behind her; once she turns, the runner dashes past
            int from = alice.seen().size();
            assertTrue(Hall.play(ts, "runner", alice));
            // Exactly one sweep sound is played behind her.
            assertEquals(1, Hall.count(alice, from, "sound: entity.player.attack.sweep"));
            // A yaw of 180 turns her toward -z, to face where the sweep came from.
            alice.setRotation(180, 0);
            assertTrue(Hall.appears(ts, alice, Mannequin.class, 60));
        }
    }
}
