/*
 * Exercises TransitionManager on a fresh TestServer built in a temporary folder: noclip into level
 * 0, moveTo a named level, farSpawn placement away from other players, and performTransition's
 * refusal to overlap. Each test joins players, calls the manager and then steps the server with
 * tick, because some results only show up a tick or an exit delay later. The fields ts and
 * transitions are set before each test and the server is closed after it, so no world or player
 * state carries across tests.
 */
package com.f66.backrooms.exit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;
import com.f66.backrooms.api.event.BackroomsExitFoundEvent;
import com.f66.backrooms.level.BackroomsLevel;
import com.f66.backrooms.player.BackroomsPlayerState;
import com.f66.backrooms.world.Sectors;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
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
        // A new server for every test keeps the worlds, players and plugin state of one test out
        // of the next.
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

        // The first noclip succeeds; the last line of this test shows that a second noclip by the
        // same player returns false.
        assertTrue(transitions.noclip(alice));
        Block feet = alice.getLocation().getBlock();
        assertEquals("bkrms_0", alice.getWorld().getName());
        assertEquals(20, feet.getY());   // floor_y of level_0.yml
        assertTrue(feet.getRelative(0, -1, 0).getType().isSolid());
        assertTrue(feet.getRelative(0, 1, 0).getLightFromBlocks() > 0);   // the lamps in the ceiling
        // The advancement is absent right after noclip and present after one tick, so it is
        // granted by work scheduled for a later tick, not inside noclip.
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
        // Right after entering, no time has passed, so escalation is 0.
        assertEquals(0, state.getEscalationLevel());
        // Backdating the entry by 120 000 ms (two minutes) gives escalation 2, so escalation
        // counts whole minutes since entry.
        state.setEntryTimestamp(System.currentTimeMillis() - 120_000);
        assertEquals(2, state.getEscalationLevel());
    }

    @Test
    void farSpawnsTakeNewSectorsAwayFromOtherPlayers() {
        CraftPlayer alice = ts.server.join("Alice");
        CraftPlayer bob = ts.server.join("Bob");
        // Bob is put into level 0 first, so farSpawn has another player it must keep away from.
        transitions.noclip(bob);
        int minApart = ts.plugin.getConfig().getInt("sectors.min_apart");
        // The distance check below relies on the default value of 600.
        assertEquals(600, minApart);

        Set<String> sectors = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            Location spawn = transitions.farSpawn("level_0", alice.getUniqueId());
            // The sector key uses floorDiv by Sectors.SIZE, so negative coordinates fall into the
            // correct sector; for example, x = -1 gives -1 rather than 0.
            sectors.add(Math.floorDiv(spawn.getBlockX(), Sectors.SIZE) + "," + Math.floorDiv(spawn.getBlockZ(), Sectors.SIZE));
            Location b = bob.getLocation();
            // Only the horizontal distance is checked; height is ignored.
            assertTrue(Math.hypot(spawn.getX() - b.getX(), spawn.getZ() - b.getZ()) >= minApart, spawn + " near Bob");
        }
        // Five distinct keys from five calls show that each call takes a sector not used before.
        assertEquals(5, sectors.size());
    }

    @Test
    void aSecondExitWhileATransitionRunsIsIgnored() {
        CraftPlayer alice = ts.server.join("Alice");
        List<String> found = new ArrayList<>();
        // Records the id of every BackroomsExitFoundEvent, so the test can tell which exits
        // actually fired.
        ts.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void found(BackroomsExitFoundEvent e) {
                found.add(e.getExitId());
            }
        }, ts.plugin);
        transitions.moveTo(alice, "level_0");
        BackroomsPlayerState state = ts.plugin.getPlayerStateManager().get(alice);
        BackroomsLevel level0 = ts.plugin.getLevelRegistry().get("level_0");
        // According to the assertions below, the first trigger of level 0 has the id desk_books
        // and leads to bkrms_1.
        ExitTrigger books = level0.getExitTriggers().get(0);

        transitions.performTransition(alice, state, level0, books);
        // This is issued while the books transition is still pending. It is dropped rather than
        // queued: only desk_books is recorded, and the player ends in bkrms_1, not bkrms_3.
        transitions.performTransition(alice, state, level0, new SimpleExit("other", "level_3", null, 0, 0));
        ts.server.tick(20);   // the books exit's delay
        assertEquals(List.of("desk_books"), found);
        assertEquals("bkrms_1", alice.getWorld().getName());
        // With no transition running, this exit moves her at once, without a tick.
        transitions.performTransition(alice, state, ts.plugin.getLevelRegistry().get("level_1"),
                new SimpleExit("other", "level_3", null, 0, 0));
        assertEquals("bkrms_3", alice.getWorld().getName());   // once over, the next one runs
    }
}
