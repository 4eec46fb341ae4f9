/*
 * Checks that BlockLedger puts changed blocks back in a level world: when a kept block's time is
 * up, at once when a noted block's chunk unloads, when the server stops, and after a restart from
 * an entry saved under ledger/. Each test starts a TestServer in its own folder, and underAlice
 * gives a block in level 0 by moving Alice there with noclip.
 */
package com.f66.backrooms.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockLedgerTest {

    @TempDir
    File dir;

    /** Alice, taken into level 0, and the block under her feet. */
    private static Block underAlice(TestServer ts) {
        CraftPlayer alice = ts.server.join("Alice");
        ts.plugin.getTransitionManager().noclip(alice);
        return alice.getLocation().getBlock().getRelative(0, -1, 0);
    }

    @Test
    void aKeptBlockComesBackWhenItsTimeIsUp() {
        try (TestServer ts = new TestServer(dir)) {
            Block block = underAlice(ts);
            Material before = block.getType();
            // A keep time of 0 is already due, so two ticks are enough for the block to be
            // restored.
            BlockLedger.keep(block, 0);
            block.setType(Material.OBSIDIAN);
            ts.server.tick(2);
            assertEquals(before, block.getType());
        }
    }

    @Test
    void aNotedBlockComesBackAtOnceWhenItsChunkUnloads() {
        try (TestServer ts = new TestServer(dir)) {
            World world = ts.plugin.getLevelRegistry().getWorld("level_0");
            Block block = world.getBlockAt(100, 19, 100);
            Material before = block.getType();
            // allow returns true here, and the change made after it is undone as soon as the chunk
            // unloads, with no tick in between.
            assertTrue(BlockLedger.allow(block));
            block.setType(Material.OBSIDIAN);
            // 100 >> 4 = 6, the chunk that holds x = 100 and z = 100.
            world.unloadChunk(100 >> 4, 100 >> 4);
            assertEquals(before, block.getType());
        }
    }

    @Test
    void aBlockKeptInALoadedChunkGoesBackWhenTheServerStops() {
        Block block;
        Material before;
        try (TestServer ts = new TestServer(dir)) {
            block = underAlice(ts);
            before = block.getType();
            // 600000 ms is ten minutes, far beyond the test, so only stopping the server can put
            // the block back.
            BlockLedger.keep(block, 600_000);
            block.setType(Material.OBSIDIAN);
        }
        // The block is read after the try-with-resources has closed the server.
        assertEquals(before, block.getType());
    }

    @Test
    void anEntryOutlivesARestartAndTheBlockComesBackOnceDue() throws Exception {
        // A due time ten minutes ahead keeps the entry pending through the first start.
        long saved = System.currentTimeMillis() + 600_000;
        File file = new File(TestServer.data(dir), "ledger/bkrms_0.yml");
        file.getParentFile().mkdirs();
        // An entry line is x,y,z, then the due time in milliseconds, then the block data;
        // level_0's world uses this file, as the second start shows.
        Files.writeString(file.toPath(), "blocks:\n- 100,19,100," + saved + ",minecraft:yellow_terracotta\n");
        new TestServer(dir).close();   // its chunk never loaded: the entry is saved again
        assertTrue(YamlConfiguration.loadConfiguration(file).getStringList("blocks").stream()
                .anyMatch(line -> line.startsWith("100,19,100," + saved + ",")), "ledger/bkrms_0.yml lists the block");

        // The saved entry falls due 3 s from now, whatever the first start took.
        long due = System.currentTimeMillis() + 3000;
        // Only the due time in the line is replaced, and the rest of the entry stays as saved.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("," + saved + ",", "," + due + ","));
        try (TestServer ts = new TestServer(dir)) {
            World world = ts.plugin.getLevelRegistry().getWorld("level_0");
            ts.server.join("Alice").teleport(new Location(world, 100.5, 20, 100.5));
            Block block = world.getBlockAt(100, 19, 100);
            block.setType(Material.OBSIDIAN);   // the stand-in keeps worlds in memory: the edit as a saved world keeps it
            ts.server.tick(2);
            // Before the due time, the ledger leaves the edit in place.
            assertEquals(Material.OBSIDIAN, block.getType());
            // Sleeps until 100 ms past the due time; max keeps the wait from going negative if
            // that time has already passed.
            Thread.sleep(Math.max(0, due - System.currentTimeMillis()) + 100);
            ts.server.tick(2);
            // Once the entry is due, the next ticks put back the yellow terracotta saved in the
            // file.
            assertEquals(Material.YELLOW_TERRACOTTA, block.getType());
        }
    }
}
