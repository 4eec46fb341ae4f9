/*
 * Plays the raid cards, which alter the room's blocks, on Alice in level 0. Walled in, each card
 * refuses to start. In open space, the changes are measured against a snapshot of the blocks
 * around her, and the test checks that every change is restored after time passes or when the
 * plugin is disabled. The second test checks the door cards: a door turned into wall returns only
 * when unwatched, and a walled doorway returns to air once no one is near.
 */
package com.f66.backrooms.fear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Door;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RaidScaresTest {

    @TempDir
    File dir;

    /** How many blocks from y 15 to 24 within 14 blocks differ from {@code before} (and are now {@code now}). */
    private static long changed(Map<Block, Material> before, Material now) {
        // A block counts when its type differs from the snapshot; if now is given, its new type
        // must also be now, while null counts any difference.
        return before.entrySet().stream().filter(e -> e.getKey().getType() != e.getValue()
                && (now == null || e.getKey().getType() == now)).count();
    }

    @Test
    void theCardsChangeTheRoomWhereThePlaceAllowsAndEverythingComesBack() {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = Hall.alice(ts, 0);
            // Even the pit's ground needs open space above it, so every card fails here.
            Hall.fill(alice, 14, 20, 23, Material.STONE);   // walled in: no card finds its place
            for (String card : new String[]{"ceiling", "floor", "wall-door", "fire", "door-vanish", "cobwebs"}) {
                assertFalse(Hall.play(ts, card, alice), card);
            }
            Hall.fill(alice, 14, 20, 23, Material.AIR);
            Hall.fill(alice, 14, 15, 18, Material.STONE);   // ground deep enough for a pit
            Map<Block, Material> before = new HashMap<>();
            // 29 × 29 × 10 = 8410 cells: i % 29 − 14 gives x, i / 29 % 29 − 14 gives z, and i /
            // 841 − 5 gives a height offset of −5..4, which is y 15..24 with her feet at 20.
            for (int i = 0; i < 29 * 29 * 10; i++) {
                Block b = alice.getLocation().getBlock().getRelative(i % 29 - 14, i / 841 - 5, i / 29 % 29 - 14);
                before.put(b, b.getType());
            }

            assertTrue(Hall.play(ts, "ceiling", alice));
            ts.server.tick(60);
            assertTrue(changed(before, Material.AIR) >= 1, "a piece of the ceiling fell");
            assertTrue(Hall.play(ts, "fire", alice));
            assertTrue(changed(before, Material.FIRE) >= 1);
            assertTrue(Hall.play(ts, "cobwebs", alice));
            assertTrue(changed(before, Material.COBWEB) >= 3);
            // Taken after the fallen ceiling and the cobwebs, so the pit is measured on its own.
            long open = changed(before, Material.AIR);
            assertTrue(Hall.play(ts, "floor", alice));
            ts.server.tick(20);
            assertTrue(changed(before, Material.AIR) >= open + 16, "a pit of 4 x 4");

            // Moves her out of the pit, so nothing holds the floor open.
            alice.teleport(alice.getLocation().add(10, 3, 10));   // out of the pit
            // After 2500 ticks (125 s) no block differs from the snapshot.
            ts.server.tick(2500);
            assertEquals(0, changed(before, null));

            // stopped while a piece of ceiling falls: the ceiling is back and the piece never lands
            assertTrue(Hall.play(ts, "ceiling", alice));
            ts.server.tick(21);
            // Disabling the plugin 21 ticks into the fall puts back every changed block at once.
            ts.server.getPluginManager().disablePlugin(ts.plugin);
            assertEquals(0, changed(before, null));
        }
    }

    @Test
    void aVanishedDoorComesBackOnlyWhenNobodyWatchesAndAWalledDoorwayOnceNobodyIsNear() {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = Hall.alice(ts, 14);
            Location centre = alice.getLocation();
            for (int x = -7; x <= 7; x++) {
                Hall.column(alice, x, 6, x == 0 ? Material.AIR : Material.STONE);   // a wall ahead, a doorway in it
            }
            // The door stands at x 3 in the wall at z 6, replacing stone; its top half is one
            // block above.
            Block door = centre.getBlock().getRelative(3, 0, 6);
            for (Bisected.Half half : Bisected.Half.values()) {
                Door data = (Door) Material.SPRUCE_DOOR.createBlockData();
                data.setHalf(half);
                door.getRelative(0, half == Bisected.Half.TOP ? 1 : 0, 0).setBlockData(data, false);
            }

            // the door turns into wall once she stands before it, looking; watched, it stays wall
            assertTrue(Hall.play(ts, "door-vanish", alice));
            // She stands 3 blocks before the door, looking at it (+z).
            alice.relocate(centre.clone().add(3, 0, 3));
            ts.server.tick(8);
            assertEquals(Material.STONE, door.getType());
            // Watched for 620 more ticks, the door stays stone.
            ts.server.tick(620);
            assertEquals(Material.STONE, door.getType());
            // Once she turns around (yaw 180), the door returns within 25 ticks.
            alice.setRotation(180, 0);
            ts.server.tick(25);
            assertEquals(Material.SPRUCE_DOOR, door.getType());

            // behind her back the doorway is walled up around a closed door; it stays while she is near
            alice.relocate(centre);
            alice.setRotation(0, 0);
            Block doorway = centre.getBlock().getRelative(0, 0, 6);
            assertTrue(Hall.play(ts, "wall-door", alice));
            // With her back turned, within 4 ticks the doorway holds a closed door.
            alice.setRotation(180, 0);
            ts.server.tick(4);
            assertFalse(((Door) doorway.getBlockData()).isOpen());
            // While she stays near, it holds for 1220 ticks; after moving her 30 blocks away, it
            // returns to air within 25 ticks.
            ts.server.tick(1220);
            assertEquals(Material.SPRUCE_DOOR, doorway.getType());
            alice.teleport(centre.clone().add(30, 0, 0));
            ts.server.tick(25);
            assertEquals(Material.AIR, doorway.getType());
        }
    }
}
