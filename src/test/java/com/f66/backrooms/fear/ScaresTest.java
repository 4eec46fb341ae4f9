/*
 * Plays the sound and sight scares on Alice in level 0, with the Hall helpers shaping the room
 * around her. Cards that need a door, a wall or lamps refuse without them. Each scare's effect is
 * checked through the lines shown to her, counted from a mark taken before the cards are played,
 * or through the blocks it changes. The second test checks that the breath card stops once she
 * turns toward it.
 */
package com.f66.backrooms.fear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Door;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScaresTest {

    @TempDir
    File dir;

    /** The lamps in the ceiling over the 30 blocks ahead of the player. */
    private static int lamps(CraftPlayer p) {
        int n = 0;
        for (int x = -3; x <= 0; x++) {
            for (int z = 0; z <= 30; z++) {
                n += p.getLocation().getBlock().getRelative(x, 4, z).getType() == Material.OCHRE_FROGLIGHT ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void eachScarePlaysOnThePlayerInLevel0WhereThePlaceAllowsIt() {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = Hall.alice(ts, 20);
            assertFalse(Hall.play(ts, "door", alice), "no door within 20 blocks");
            assertFalse(Hall.play(ts, "knock", alice), "no wall within 8 blocks");
            Block door = alice.getLocation().getBlock().getRelative(0, 0, -10);   // behind her
            for (Bisected.Half half : Bisected.Half.values()) {
                Door data = (Door) Material.SPRUCE_DOOR.createBlockData();
                data.setHalf(half);
                door.getRelative(0, half == Bisected.Half.TOP ? 1 : 0, 0).setBlockData(data, false);
            }
            // A stone wall 4 blocks to the side, from z -6 to 6, gives the knock its wall within 8
            // blocks.
            for (int z = -6; z <= 6; z++) {
                Hall.column(alice, 4, z, Material.STONE);
            }

            // the door opens while unseen, and closes once looked at and left
            assertTrue(Hall.play(ts, "door", alice));
            // Unseen behind her, the door is open after 25 ticks.
            ts.server.tick(25);
            assertTrue(((Door) door.getBlockData()).isOpen());
            // She looks at the door for two ticks and then turns away; two ticks later it is
            // closed.
            alice.setRotation(180, 0);
            ts.server.tick(2);
            alice.setRotation(0, 0);
            ts.server.tick(2);
            assertFalse(((Door) door.getBlockData()).isOpen());

            int from = alice.seen().size();
            for (String card : new String[]{"knock", "name", "presence", "breath", "footsteps-behind"}) {
                assertTrue(Hall.play(ts, card, alice), card);
            }
            for (int i = 0; i < 24; i++) {   // she walks on, then stands still
                alice.relocate(alice.getLocation().add(0, 0, 0.25));
                ts.server.tick();
            }
            ts.server.tick(60);
            // Three wood hits are the knock; a single chat line in her own name is the name card.
            assertEquals(3, Hall.count(alice, from, "sound: block.wood.hit"));
            assertEquals(1, Hall.count(alice, from, "chat: <Alice> "));
            assertTrue(Hall.count(alice, from, "sound: entity.warden.heartbeat") >= 4);
            assertTrue(Hall.count(alice, from, "sound: entity.player.breath") >= 2);
            assertTrue(Hall.count(alice, from, "sound: block.wool.step") >= 3);

            // the lamps ahead go out one after another, then come back; without lamps, no trail
            int lamps = lamps(alice);
            assertTrue(Hall.play(ts, "lights-trail", alice));
            ts.server.tick(30);
            assertTrue(lamps(alice) < lamps);
            ts.server.tick(250);
            assertEquals(lamps, lamps(alice));
            // Terracotta across y 24 within 32 blocks replaces every lamp, so the trail has
            // nothing to put out.
            Hall.fill(alice, 32, 24, 24, Material.YELLOW_TERRACOTTA);
            assertFalse(Hall.play(ts, "lights-trail", alice));
        }
    }

    @Test
    void theBreathStopsOnceSheTurnsTowardIt() {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = Hall.alice(ts, 20);
            int from = alice.seen().size();
            assertTrue(Hall.play(ts, "breath", alice));
            ts.server.tick(45);   // two seconds still: the first breath, behind her
            assertEquals(1, Hall.count(alice, from, "sound: entity.player.breath"));
            // Turning toward the breath stops it: 60 more ticks add no further breath.
            alice.setRotation(180, 0);
            ts.server.tick(60);
            assertEquals(1, Hall.count(alice, from, "sound: entity.player.breath"));
        }
    }
}
