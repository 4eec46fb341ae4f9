/*
 * Checks Mind's sanity rules on two levels. enterTheDark builds a fresh server with no creatures
 * per player, moves the player into a level with the director paused and an empty inventory, and
 * replaces every light-emitting block within 8 blocks across and -3 to +7 high with terracotta.
 * The first test lets sanity fall to zero while collecting visor ids, peripheral shadows and boss
 * bar colours along the way. The second test sets sanity to 50 and reads it after ten seconds
 * under several conditions to check each per-second rate, then checks a floor on level_1.
 */
package com.f66.backrooms.mind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;
import com.f66.backrooms.entity.EntitySpawner;
import com.f66.backrooms.item.Torch;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MindTest {

    @TempDir
    File dir;
    TestServer ts;
    CraftPlayer alice;
    Mind mind;

    /**
     * ts is assigned only in enterTheDark, so every test must call it first for this close to
     * work.
     */
    @AfterEach
    void stop() {
        ts.close();
    }

    /** Enters with no level creatures, no cards, and the lamps within 8 blocks out: Alice stands in the dark. */
    private void enterTheDark(String level) {
        ts = new TestServer(dir);
        // The per-player maximum of 0 is loaded into the spawner at once, before the player
        // arrives.
        ts.plugin.getConfig().set("backrooms.entity_spawner.max_entities_per_player", 0);
        ts.plugin.getEntitySpawner().loadConfig(ts.plugin.getConfig().getConfigurationSection("backrooms.entity_spawner"));
        mind = ts.plugin.getMind();
        alice = ts.server.join("Alice");
        assertTrue(ts.plugin.getTransitionManager().moveTo(alice, level));
        ts.plugin.getDirector().pause(alice, true);
        alice.getInventory().clear();
        Location c = alice.getLocation();
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                for (int y = -3; y <= 7; y++) {
                    Block b = c.clone().add(x, y, z).getBlock();
                    if (b.getBlockData().getLightEmission() > 0) b.setType(Material.YELLOW_TERRACOTTA);
                }
            }
        }
        // Feet and head cells must both be at light 3 or below before anything is measured.
        assertTrue(c.getBlock().getLightLevel() <= 3 && c.getBlock().getRelative(0, 1, 0).getLightLevel() <= 3);
        ts.server.tick(20);
    }

    @Test
    void inTheDarkTheBarFallsAndTurnsTheVisorFollowsShadowsComeAndAtZeroTheShadowHunts() {
        enterTheDark("level_0");
        // the shadows may come anywhere around her: no light asked for, no walls within 4 blocks
        ts.plugin.getConfig().set("peripherals.min_light", 0);
        // Reloading the peripherals section makes min_light 0 take effect.
        mind.loadConfig(null, ts.plugin.getConfig().getConfigurationSection("peripherals"));
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                // The loop condition skips the column at x 0, z 0, so the player's own cells stay
                // as they are. Every other cell from y 0 to 2 within 4 blocks becomes air.
                for (int y = 0; y <= 2 && (x != 0 || z != 0); y++) {
                    alice.getLocation().add(x, y, z).getBlock().setType(Material.AIR);
                }
            }
        }
        Set<String> visors = new HashSet<>();
        boolean shadow = false;
        // Up to 240 seconds, ending as soon as the Ombra reports the player as active.
        for (int s = 0; s < 240 && !ts.plugin.getOmbra().active(alice); s++) {
            // Yaw moves 40 degrees each second, 0, 40 … 320, and wraps back to 0 at s 9, since 360
            // % 360 is 0.
            alice.setRotation(s * 40 % 360, 0);   // looking around: the shadows come at the sides
            ts.server.tick(20);
            ItemStack head = alice.getInventory().getHelmet();
            // The Visor.KEY string of whatever helmet is worn at that second is added to the set.
            if (head != null) visors.add(head.getPersistentDataContainer().get(Visor.KEY, PersistentDataType.STRING));
            for (Entity e : alice.getNearbyEntities(8, 4, 8)) {
                // A shadow counts only if its entity is tagged peripheral while sanity is below
                // 70; |= keeps the flag true once set.
                shadow |= mind.sanity(alice) < 70
                        && "peripheral".equals(e.getPersistentDataContainer().get(EntitySpawner.TAG, PersistentDataType.STRING));
            }
        }
        assertEquals(0, mind.sanity(alice), 0.01);
        assertTrue(ts.plugin.getDirector().diary(alice).stream().anyMatch(l -> l.endsWith("ombra (sanity 0)")));
        assertTrue(visors.containsAll(Set.of("follia_1", "follia_2", "follia_3")), visors.toString());
        assertTrue(shadow, "a peripheral shadow below 70");
        assertTrue(alice.seen().stream().anyMatch(l -> l.matches("bossbar: Sanity \\(\\d+%\\) yellow")));
        assertTrue(alice.seen().stream().anyMatch(l -> l.matches("bossbar: Sanity \\(\\d+%\\) red")));
    }

    /**
     * Ten seconds from 50 means the result is 50 plus ten times the per-second change. For
     * example, -0.6 a second gives 50 - 6 = 44, and -0.3 gives 47.
     */
    private double tenSecondsFrom50() {
        mind.set(alice, 50);
        ts.server.tick(200);
        return mind.sanity(alice);
    }

    @Test
    void eachSecondSumsItsCostsAndGainsAndALevelWithoutTheShadowKeepsAFloor() {
        enterTheDark("level_1");
        assertEquals(44.0, tenSecondsFrom50(), 0.01);            // dark: -0.6
        alice.setRotation(0, 90);   // at the floor: the beam never meets a wall, so it lights
        alice.getInventory().setItemInMainHand(Torch.item(1.0, true));
        ts.server.tick(4);
        assertEquals(47.0, tenSecondsFrom50(), 0.01);            // with a lit torch: -0.3
        alice.getInventory().setItemInMainHand(null);
        CraftPlayer bob = ts.server.join("Bob");
        bob.teleport(alice.getLocation().add(2, 0, 0));
        // The companion two blocks away offsets the dark: 50 + 10 × (-0.6 + 0.2) = 46.
        assertEquals(46.0, tenSecondsFrom50(), 0.01);            // with a companion: -0.6 + 0.2
        // The companion is moved 40 blocks off, and a sea lantern next to the head cell lights the
        // player, who does not move: 50 + 10 × 0.2 = 52.
        bob.teleport(alice.getLocation().add(40, 0, 0));
        alice.getLocation().add(1, 1, 0).getBlock().setType(Material.SEA_LANTERN);
        assertEquals(52.0, tenSecondsFrom50(), 0.01);            // standing still in light: +0.2
        alice.getLocation().add(1, 1, 0).getBlock().setType(Material.AIR);
        mind.set(alice, 12);
        ts.server.tick(200);
        // From 12, ten seconds at -0.6 would reach 6, so ending at 10 shows the floor.
        assertEquals(10.0, mind.sanity(alice), 0.01);            // no Shadow in level_1: never below 10
    }
}
