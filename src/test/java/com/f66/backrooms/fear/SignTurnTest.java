/*
 * Checks the sign-turn scare. With no wall in reach the card refuses to play. Once a stone wall
 * stands six blocks ahead, it sends Alice a fake oak wall sign facing north, then a second sign
 * update after she turns away. It puts the real block back once she walks three blocks closer.
 */
package com.f66.backrooms.fear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignTurnTest {

    @TempDir
    File dir;

    @Test
    void aSignOnlyThePlayerSeesTurnsWhenSheLooksAwayAndGoesWhenSheComesClose() {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = Hall.alice(ts, 14);
            // The hall has no blocks placed yet, so the card finds no wall and play returns false.
            assertFalse(Hall.play(ts, "sign-turn", alice), "no wall within 12 blocks");
            // Nine columns, from x -4 to 4 and six blocks ahead, give the card a wall to hang its
            // sign on.
            for (int x = -4; x <= 4; x++) {
                Hall.column(alice, x, 6, Material.STONE);
            }
            assertTrue(Hall.play(ts, "sign-turn", alice));
            assertTrue(alice.seen().stream().anyMatch(l -> l.startsWith("block: ") && l.contains("oak_wall_sign[facing=north")));
            assertEquals(1, Hall.count(alice, 0, "sign: "));
            // She faces the sign for ten ticks, then a yaw of 180 turns her round; 45 ticks later
            // a second sign line must have been sent.
            ts.server.tick(10);
            alice.setRotation(180, 0);
            ts.server.tick(45);
            assertEquals(2, Hall.count(alice, 0, "sign: "));

            // Three blocks along z bring her close, and two ticks later the last line she was sent
            // resets the spot to air.
            alice.relocate(alice.getLocation().add(0, 0, 3));
            ts.server.tick(2);
            assertTrue(alice.seen().get(alice.seen().size() - 1).endsWith(" minecraft:air"), "the real block again");
        }
    }
}
