package com.f66.backrooms.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;

import net.kyori.adventure.util.TriState;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeatTest {

    @TempDir
    File dir;

    /** Alice in the level, a copper block beside her feet; the block. */
    private static Block copper(CraftPlayer alice, TestServer ts, String level) {
        ts.plugin.getTransitionManager().moveTo(alice, level);
        Block copper = alice.getLocation().getBlock().getRelative(1, 0, 0);
        copper.setType(Material.COPPER_BLOCK);
        return copper;
    }

    @Test
    void besideCopperInLevel2ThePlayerCatchesFireThenBurns() {
        try (TestServer ts = new TestServer(dir)) {
            ts.plugin.getEntitySpawner().stop();
            CraftPlayer alice = ts.server.join("Alice");
            copper(alice, ts, "level_2");
            ts.server.tick(200);
            assertEquals(TriState.TRUE, alice.getVisualFire());
            assertTrue(alice.seen().contains("fire: burning (visual)"));
            assertEquals(20, alice.getHealth());
            ts.server.tick(220);
            assertTrue(alice.getHealth() < 20);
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
            alice.getLocation().getBlock().setType(Material.WATER);   // water wins over the copper
            ts.server.tick(40);
            assertEquals(2, heat.heat(alice));
            assertEquals(TriState.NOT_SET, alice.getVisualFire());

            copper(alice, ts, "level_0");
            ts.server.tick(60);
            assertEquals(0, heat.heat(alice));
        }
    }
}
