package com.f66.backrooms.exit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;
import com.f66.backrooms.player.BackroomsPlayerState;
import com.f66.backrooms.world.Sectors;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransitionManagerTest {

    @TempDir
    File dir;
    TestServer ts;
    TransitionManager transitions;

    @BeforeEach
    void start() {
        ts = new TestServer(dir);
        transitions = ts.plugin.getTransitionManager();
    }

    @AfterEach
    void stop() {
        ts.close();
    }

    @Test
    void noclipTakesThePlayerOnTheFloorOfALitLevel0RoomOnce() {
        CraftPlayer alice = ts.server.join("Alice");

        assertTrue(transitions.noclip(alice));
        Block feet = alice.getLocation().getBlock();
        assertEquals("bkrms_0", alice.getWorld().getName());
        assertEquals(20, feet.getY());   // floor_y of level_0.yml
        assertTrue(feet.getRelative(0, -1, 0).getType().isSolid());
        assertTrue(feet.getRelative(0, 1, 0).getLightFromBlocks() > 0);   // the lamps in the ceiling
        assertFalse(alice.seen().contains("advancement: Level 0 - The Lobby"));
        ts.server.tick();
        assertTrue(alice.seen().contains("advancement: Level 0 - The Lobby"));
        assertFalse(transitions.noclip(alice));
    }

    @Test
    void moveToEntersTheLevelAndEscalationCountsWholeMinutes() {
        CraftPlayer alice = ts.server.join("Alice");

        assertTrue(transitions.moveTo(alice, "level_2"));
        BackroomsPlayerState state = ts.plugin.getPlayerStateManager().get(alice);
        assertEquals("bkrms_2", alice.getWorld().getName());
        assertEquals("level_2", ts.plugin.getLevelRegistry().getByWorld(alice.getWorld()).getId());
        assertEquals("level_2", state.getCurrentLevelId());
        assertEquals(0, state.getEscalationLevel());
        state.setEntryTimestamp(System.currentTimeMillis() - 120_000);
        assertEquals(2, state.getEscalationLevel());
    }

    @Test
    void farSpawnsTakeNewSectorsAwayFromOtherPlayers() {
        CraftPlayer alice = ts.server.join("Alice");
        CraftPlayer bob = ts.server.join("Bob");
        transitions.noclip(bob);
        int minApart = ts.plugin.getConfig().getInt("sectors.min_apart");
        assertEquals(600, minApart);

        Set<String> sectors = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            Location spawn = transitions.farSpawn("level_0", alice.getUniqueId());
            sectors.add(Math.floorDiv(spawn.getBlockX(), Sectors.SIZE) + "," + Math.floorDiv(spawn.getBlockZ(), Sectors.SIZE));
            Location b = bob.getLocation();
            assertTrue(Math.hypot(spawn.getX() - b.getX(), spawn.getZ() - b.getZ()) >= minApart, spawn + " near Bob");
        }
        assertEquals(5, sectors.size());
    }
}
