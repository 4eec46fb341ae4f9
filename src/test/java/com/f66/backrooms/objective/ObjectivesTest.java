/*
 * Checks Objectives.booksOf and the goal it feeds. Plain and writable books never count, and new
 * written books count once however often booksOf is called. A level with no books goal returns -1.
 * The second test gives the player a respawn point inside level_0, adds three written books, and
 * dies there. It expects the same goal text afterwards and a title with the rustling hint among
 * messages shown after the death.
 */
package com.f66.backrooms.objective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the level goals rest on: which books count, and a goal that outlives a death. */
class ObjectivesTest {

    @TempDir
    File dir;
    TestServer ts;
    CraftPlayer alice;

    @BeforeEach
    void start() {
        ts = new TestServer(dir);
        alice = ts.server.join("Alice");
    }

    @AfterEach
    void stop() {
        ts.close();
    }

    @Test
    void booksOfCountsOnlyWrittenBooksNotMarkedBefore() {
        alice.getInventory().addItem(new ItemStack(Material.WRITTEN_BOOK, 1));   // brought in: marked on arrival
        ts.plugin.getTransitionManager().moveTo(alice, "level_0");
        // The book carried in before entering is not counted, so the total starts at 0.
        assertEquals(0, Objectives.booksOf(alice));
        alice.getInventory().addItem(new ItemStack(Material.BOOK, 3), new ItemStack(Material.WRITABLE_BOOK, 1));
        assertEquals(0, Objectives.booksOf(alice));
        alice.getInventory().addItem(new ItemStack(Material.WRITTEN_BOOK, 2));
        assertEquals(2, Objectives.booksOf(alice));
        assertEquals(2, Objectives.booksOf(alice));   // counted once
        ts.plugin.getTransitionManager().moveTo(alice, "level_1");
        assertEquals(-1, Objectives.booksOf(alice));  // no books goal there
    }

    @Test
    void theGoalAndItsCountAreKeptOnRespawnInTheSameLevel() {
        ts.plugin.getTransitionManager().moveTo(alice, "level_0");
        // The location after 40 ticks in the level becomes the respawn point.
        ts.server.tick(40);
        Location inside = alice.getLocation();
        // A respawn point in the level (a bed there).
        ts.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void respawn(PlayerRespawnEvent e) {
                // Every respawn during this test is sent to the saved spot inside the level.
                e.setRespawnLocation(inside);
            }
        }, ts.plugin);
        alice.getInventory().addItem(new ItemStack(Material.WRITTEN_BOOK, 3));
        assertEquals(3, Objectives.booksOf(alice));
        String goal = Objectives.current.describe(alice);
        // The goal text starts with the level and a count of 3 out of 8. The part after @ is not
        // checked here, but the whole text must match after the death.
        assertTrue(goal.startsWith("books in level_0 3/8 @"), goal);

        // Only messages after this index are searched, so a title shown before the death cannot
        // satisfy the check.
        int seen = alice.seen().size();
        alice.setHealth(0);
        // Health 0 kills; two ticks cover the death and the respawn.
        ts.server.tick(2);
        assertEquals("bkrms_0", alice.getWorld().getName());
        assertEquals(goal, Objectives.current.describe(alice));   // the same desks, the same count
        assertTrue(alice.seen().subList(seen, alice.seen().size()).stream()
                .anyMatch(s -> s.startsWith("title:  / Pages rustling")));   // the goal goes on with a hint
    }
}
