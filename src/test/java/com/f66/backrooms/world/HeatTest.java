package com.f66.backrooms.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;

import net.kyori.adventure.util.TriState;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeatTest {

    @TempDir
    File dir;

    /** Alice in the level, in the room of its spawn, (dx, dz) from the room's corner pillar. */
    private static void room(CraftPlayer alice, TestServer ts, String level, int dx, int dz) {
        ts.plugin.getTransitionManager().moveTo(alice, level);
        Location at = alice.getLocation();
        // Rooms sit on a 6-block grid, and floorDiv rounds negative coordinates down too. For
        // example, x = -1 gives corner -6, not 0, so dx 1 puts Alice at x -4.5.
        alice.teleport(new Location(at.getWorld(), Math.floorDiv(at.getBlockX(), 6) * 6 + dx + 0.5, at.getY(),
                Math.floorDiv(at.getBlockZ(), 6) * 6 + dz + 0.5));
    }

    /** Alice in the middle of a room of the level; a copper closet built there by chance goes. */
    private static void middle(CraftPlayer alice, TestServer ts, String level) {
        room(alice, ts, level, 3, 3);
        Block feet = alice.getLocation().getBlock();
        // Clears cut copper in a 3×3 column three blocks high around her feet, so the only copper
        // in reach is copper the test places.
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = 0; dy <= 2; dy++)
                    if (feet.getRelative(dx, dy, dz).getType() == Material.CUT_COPPER)
                        feet.getRelative(dx, dy, dz).setType(Material.AIR);
    }

    /** Alice in the middle of a room of the level, a copper block beside her feet; the block. */
    private static Block copper(CraftPlayer alice, TestServer ts, String level) {
        middle(alice, ts, level);
        Block copper = alice.getLocation().getBlock().getRelative(1, 0, 0);
        copper.setType(Material.COPPER_BLOCK);
        return copper;
    }

    @Test
    void besideTheCopperWallsOfLevel2AndRaid2ThePlayerCatchesFireThenBurnsAndInTheOpenCools() {
        try (TestServer ts = new TestServer(dir)) {
            ts.plugin.getEntitySpawner().stop();
            CraftPlayer alice = ts.server.join("Alice");
            alice.setOp(true);   // staff may step into a raid world
            Heat heat = ts.plugin.getHeat();
            for (String level : new String[]{"level_2", "raid_2"}) {
                room(alice, ts, level, 1, 1);   // beside the corner pillar, of the level's own copper
                assertEquals(level, ts.plugin.getApi().levelOf(alice.getWorld()));
                // Fire shows after 200 ticks while health stays full, so burning damage comes only
                // later, hence the further 220 ticks.
                ts.server.tick(200);
                assertEquals(TriState.TRUE, alice.getVisualFire(), level);
                assertEquals(20, alice.getHealth(), level);
                ts.server.tick(220);
                assertTrue(alice.getHealth() < 20, level);
                middle(alice, ts, level);   // no copper within reach
                ts.server.tick(60);
                // After 60 ticks away from the copper, heat has fallen but not yet reached zero.
                assertEquals(88, heat.heat(alice), level);
                // Reset before the next level, so raid_2 starts cold and at full health instead of
                // carrying over what level_2 left.
                heat.cool(alice);
                alice.setHealth(20);
            }
            assertTrue(alice.seen().contains("fire: burning (visual)"));
        }
    }

    @Test
    void heatRisesBesideHotBlocksFallsAwayDropsFastInWaterAndOnlyInItsLevels() {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.server.join("Alice");
            Heat heat = ts.plugin.getHeat();
            Block copper = copper(alice, ts, "level_2");
            ts.server.tick(60);
            assertEquals(15, heat.heat(alice));
            copper.setType(Material.AIR);
            ts.server.tick(40);
            assertEquals(7, heat.heat(alice));
            copper.setType(Material.COPPER_BLOCK);
            ts.server.tick(20 * 9);
            assertEquals(TriState.TRUE, alice.getVisualFire());
            // The feet block turns to water while the copper block stays beside it.
            alice.getLocation().getBlock().setType(Material.WATER);   // water wins over the copper
            ts.server.tick(40);
            assertEquals(2, heat.heat(alice));
            assertEquals(TriState.NOT_SET, alice.getVisualFire());

            copper(alice, ts, "level_0");
            ts.server.tick(60);
            // Heat stays 0 in level_0 despite the copper beside her.
            assertEquals(0, heat.heat(alice));
        }
    }
}
