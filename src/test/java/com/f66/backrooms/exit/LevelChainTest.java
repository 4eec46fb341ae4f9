/*
 * Plays each level's exit the way a client would: the player is driven through console script
 * lines for teleports, block use and book clicks, and the test checks which world they end up in.
 * start registers a listener that records every exit-found and progress event in firing order, and
 * cancels exit-found events while cancel is set. It then moves the player into the level and waits
 * 60 ticks. pieces parses "@x,y,z" tokens from the current objective's status line, so goal blocks
 * are found from what the objective reports rather than from fixed coordinates.
 */
package com.f66.backrooms.exit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;
import com.f66.backrooms.api.event.BackroomsExitFoundEvent;
import com.f66.backrooms.api.event.BackroomsProgressEvent;
import com.f66.backrooms.objective.Objectives;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.ChiseledBookshelf;
import org.bukkit.block.data.Directional;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ServerConsole;

/** The way from level 0 out of the Backrooms, one exit type a test, played as a client plays it. */
class LevelChainTest {

    @TempDir
    File dir;
    TestServer ts;
    CraftPlayer alice;
    /**
     * Tests compare this whole list, so both the order and any duplicates matter.
     */
    final List<String> events = new ArrayList<>();
    boolean cancel;

    private void start(String level) {
        ts = new TestServer(dir);
        alice = ts.server.join("Alice");
        ts.server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void found(BackroomsExitFoundEvent e) {
                events.add("found " + e.getLevel() + " " + e.getExitId() + " " + e.getTargetLevel());
                // cancel is read each time the event fires, so a test can flip it between
                // attempts.
                e.setCancelled(cancel);
            }

            @EventHandler
            void progress(BackroomsProgressEvent e) {
                events.add("progress " + e.getLevel() + " " + e.getWhat());
            }
        }, ts.plugin);
        assertTrue(ts.plugin.getTransitionManager().moveTo(alice, level));
        // Sixty ticks let arrival finish before the objective is read.
        ts.server.tick(60);
    }

    @AfterEach
    void stop() {
        if (ts != null) ts.close();
    }

    private void line(String line) {
        ServerConsole.line(ts.server, line);
    }

    private String world() {
        return alice.getWorld().getName();
    }

    /** The blocks of the goal's pieces, read from its status line ("... @x,y,z @x,y,z"). */
    private List<Block> pieces() {
        List<Block> out = new ArrayList<>();
        for (String part : Objectives.current.describe(alice).split(" ")) {
            if (part.startsWith("@")) {
                // For example, "@12,20,-5" becomes [12, 20, -5].
                int[] c = Arrays.stream(part.substring(1).split(",")).mapToInt(Integer::parseInt).toArray();
                out.add(alice.getWorld().getBlockAt(c[0], c[1], c[2]));
            }
        }
        return out;
    }

    private void tp(Block at) {
        line("tp Alice " + world() + " " + at.getX() + " " + at.getY() + " " + at.getZ());
    }

    /** Alice steps in front of the piece (the side it faces) and right-clicks it. */
    private void use(Block piece) {
        // The piece must have a facing; the player is placed on the block it faces.
        BlockFace front = ((Directional) piece.getBlockData()).getFacing();
        tp(piece.getRelative(front));
        line("use Alice " + piece.getX() + " " + piece.getY() + " " + piece.getZ());
    }

    @Test
    void booksTakenFromTheDesksLeadToLevel1() {
        start("level_0");
        assertTrue(alice.seen().contains("bossbar: Books 0/8 (0%)"));
        List<Block> desks = pieces();
        // Four desks with four books each hold 16 books for a goal of 8.
        assertEquals(4, desks.size());
        for (Block desk : desks) {
            ItemStack[] books = ((ChiseledBookshelf) desk.getState()).getInventory().getContents();
            assertEquals(4, Arrays.stream(books).filter(b -> b != null && b.getType() == Material.WRITTEN_BOOK).count());
        }
        // The first hint, at 45 s, names the direction of the nearest desk.
        ts.server.tick(900);
        assertTrue(alice.seen().contains("chat: Collect 8 books from the chiseled desks scattered around the rooms:"
                + " follow the rustle of the pages."));
        Block nearest = desks.stream().min((a, b) -> Double.compare(flat(a), flat(b))).get();
        double dx = nearest.getX() + 0.5 - alice.getX(), dz = nearest.getZ() + 0.5 - alice.getZ();
        // atan2(dx, -dz) gives a bearing clockwise from north, since north is -z. Dividing by 45
        // and rounding picks the nearest of 8 sectors, and floorMod wraps negative results. For
        // example, dx 10 and dz 10 give 135 degrees, index 3, south-east.
        String dir = List.of("north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west")
                .get(Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(dx, -dz)) / 45), 8));
        assertTrue(alice.seen().contains("title:  / Pages rustling, to the " + dir + "..."), dir);

        for (int i = 0; i < 7; i++) {
            // i / 4 uses desk 0 four times, then desk 1 three times, for 7 books.
            use(desks.get(i / 4));
        }
        ts.server.tick(60);
        assertEquals("bkrms_0", world());   // 7 of 8
        // The eighth book comes from a third desk and completes the goal.
        use(desks.get(2));
        ts.server.tick(60);
        assertEquals("bkrms_1", world());
        assertEquals(List.of("found level_0 desk_books level_1", "progress level_0 exit"), events);
        assertTrue(alice.seen().contains("advancement: Level 1 - Habitable Zone"));
    }

    private double flat(Block b) {
        return Math.hypot(b.getX() + 0.5 - alice.getX(), b.getZ() + 0.5 - alice.getZ());
    }

    @Test
    void leversOpenAPitAndThePoolPullsDownFromLevel1ToLevel3() {
        start("level_1");
        List<Block> levers = pieces();
        assertEquals(3, levers.size());
        // \d\d+ means at least 10 seconds remain.
        assertTrue(ts.plugin.getSegugio().describe(alice).matches("quiet in \\d\\d+s"));
        use(levers.get(0));
        assertTrue(alice.seen().contains("title:  / Lever 1/2 pulled"));
        // The Hound heard it: it comes within the 8 s of lever_alert_seconds.
        assertTrue(ts.plugin.getSegugio().describe(alice).matches("quiet in [0-8]s"));
        // After one lever is pulled, the status lists only the levers left, so index 0 is another
        // unpulled lever.
        Block last = pieces().get(0);
        use(last);
        ts.server.tick();
        assertTrue(alice.seen().contains("title:  / Something opened, far away."));
        // Once two levers are pulled, the objective reports the pit instead of levers.
        Block pit = pieces().get(0);
        // distance [150, 250] to a point, then the first fitting spot of that point's chunk: a chunk's diagonal of slack
        assertTrue(pit.getLocation().distance(alice.getLocation()) >= 150 - 23);
        // Air five blocks down shows the pit is open.
        assertEquals(Material.AIR, pit.getRelative(0, -5, 0).getType());
        tp(pit);
        ts.server.tick(100); // the fall, the exit's poll (once a second), then its sequence
        assertEquals("bkrms_2", world());

        Block pool = pieces().get(0);
        // A bubble column under the pool is what pulls the player down.
        assertEquals(Material.BUBBLE_COLUMN, pool.getRelative(0, -1, 0).getType());
        tp(pool);
        ts.server.tick(100); // pulled down to bottom_y, the exit's poll, then its sequence
        assertEquals("bkrms_3", world());
        assertEquals(List.of("found level_1 pit level_2", "progress level_1 exit",
                "found level_2 pool level_3", "progress level_2 exit"), events);
    }

    @Test
    void theTerminalLineLeadsToLevel4FromNearbyUnlessAListenerCancels() {
        start("level_3");
        Block terminal = pieces().get(0);
        Block lectern = terminal.getRelative(0, 1, 0);
        assertEquals(Material.COMMAND_BLOCK, terminal.getType());
        String execute = "as Alice bckr execute " + lectern.getX() + " " + lectern.getY() + " " + lectern.getZ();
        // Run from the arrival point, the terminal is out of reach, so nothing happens and no
        // event fires.
        line(execute);   // from the arrival point, far away
        ts.server.tick(60);
        assertEquals("bkrms_3", world());
        assertEquals(List.of(), events);
        line("as Alice bckr execute 40000 20 40000");   // out of reach, in land not yet made
        // Block 40000 is in chunk 2500, and the out-of-reach command must not load it.
        assertFalse(alice.getWorld().isChunkLoaded(2500, 2500));

        use(lectern);
        assertTrue(alice.seen().contains("book: page 1: > RUN EXIT.EXE [click]"));
        cancel = true;
        // Clicks page 1 of the open book. With cancel set, the exit-found event is cancelled and
        // the player stays.
        line("book Alice 1");
        ts.server.tick(60);
        assertEquals("bkrms_3", world());
        cancel = false;
        line("book Alice 1");
        ts.server.tick(60);
        assertEquals("bkrms_4", world());
        // The cancelled attempt still logs a found event, so found appears twice and progress
        // once.
        assertEquals(List.of("found level_3 terminal level_4", "found level_3 terminal level_4",
                "progress level_3 exit"), events);
    }

    @Test
    void walking600BlocksFromTheSpawnLeadsToLevel5() {
        start("level_4");
        // The player arrives exactly at the world spawn.
        assertEquals(alice.getWorld().getSpawnLocation(), alice.getLocation());
        line("tp Alice bkrms_4 0.5 20 -597");   // 598 blocks from the spawn
        ts.server.tick(60);
        assertEquals("bkrms_4", world());
        // z -600 reaches the 600-block distance that the earlier teleport fell short of.
        line("tp Alice bkrms_4 0.5 20 -600");
        ts.server.tick(60);
        assertEquals("bkrms_5", world());
        assertEquals(List.of("found level_4 walk level_5", "progress level_4 exit"), events);
    }

    @Test
    void theJukeboxLeadsOutOfTheBackrooms() {
        start("level_5");
        Block jukebox = pieces().get(0);
        assertEquals(Material.JUKEBOX, jukebox.getType());
        // The player stands on top of the jukebox before using it.
        tp(jukebox.getRelative(BlockFace.UP));
        line("use Alice " + jukebox.getX() + " " + jukebox.getY() + " " + jukebox.getZ());
        ts.server.tick(60);
        assertEquals("world", world());
        assertNull(ts.plugin.getPlayerStateManager().get(alice));
        // After leaving, the player's state record is gone and the objective reports "none".
        assertEquals("none", Objectives.current.describe(alice));
        assertEquals(List.of("found level_5 disc11 overworld", "progress level_5 exit"), events);
        assertTrue(alice.seen().contains("advancement: Disc 11"));
    }
}
