/*
 * Checks LevelRegistry, with a fresh server per test and a listener that records the level named
 * by each regenerate event. A regeneration request waits while a player is in the level, then
 * rebuilds it as a new world with the generated blocks back. Raid worlds count as Backrooms worlds
 * but the raid lobby does not, and a reservation holds off regeneration of an empty level.
 */
package com.f66.backrooms.level;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;
import com.f66.backrooms.api.event.BackroomsLevelRegenerateEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LevelRegistryTest {

    @TempDir
    File dir;
    TestServer ts;
    LevelRegistry levels;
    /**
     * Filled by the listener in event order; the tests compare it with the expected list of
     * levels.
     */
    final List<String> regenerated = new ArrayList<>();

    @BeforeEach
    void start() {
        ts = new TestServer(dir);
        levels = ts.plugin.getLevelRegistry();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(BackroomsLevelRegenerateEvent event) {
                regenerated.add(event.getLevel());
            }
        }, ts.plugin);
    }

    @AfterEach
    void stop() {
        ts.close();
    }

    @Test
    void regenerationWaitsForTheLastPlayerThenRebuildsTheWorld() {
        CraftPlayer alice = ts.server.join("Alice");
        ts.plugin.getTransitionManager().moveTo(alice, "level_1");
        World old = alice.getWorld();
        // The floor under her becomes obsidian, so the rebuilt world shows itself by having the
        // generated material back.
        Block floor = alice.getLocation().getBlock().getRelative(0, -1, 0);
        Material generated = floor.getType();
        floor.setType(Material.OBSIDIAN);

        // With Alice still inside, 40 ticks leave the same world and no event.
        levels.regenerateWhenEmpty("level_1");
        ts.server.tick(40);
        assertSame(old, levels.getWorld("level_1"));
        assertTrue(regenerated.isEmpty());

        // Once she leaves for the main world, 40 ticks bring a new world object, a single event
        // for level_1 and the original floor type at the same coordinates.
        alice.teleport(Bukkit.getWorld("world").getSpawnLocation());
        ts.server.tick(40);
        World fresh = levels.getWorld("level_1");
        assertNotSame(old, fresh);
        assertEquals(List.of("level_1"), regenerated);
        assertEquals(generated, fresh.getType(floor.getX(), floor.getY(), floor.getZ()));
    }

    @Test
    void raidWorldsAreBackroomsWorldsTheRaidLobbyIsNot() {
        assertTrue(levels.isBackroomsWorld(levels.getWorld("raid_0")));
        // The lobby world is created directly with WorldCreator under its name; isRaidLevel also
        // returns false for null.
        assertFalse(levels.isBackroomsWorld(new WorldCreator("bkrms_raid_lobby").createWorld()));
        assertTrue(LevelRegistry.isRaidLevel("raid_0"));
        assertFalse(LevelRegistry.isRaidLevel(null));
    }

    @Test
    void aReservationHoldsOffTheRegenerationOfAnEmptyLevel() {
        World world = levels.getWorld("level_3");
        // With level_3 reserved for 60 before the request, the world is unchanged and no event has
        // fired 40 ticks later.
        levels.reserve("level_3", 60);
        levels.regenerateWhenEmpty("level_3");
        ts.server.tick(40);
        assertSame(world, levels.getWorld("level_3"));
        assertTrue(regenerated.isEmpty());
    }
}
