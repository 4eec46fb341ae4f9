/*
 * Checks the two hunters against Alice alone. Other cards, darkness and level spawns are stopped,
 * the config is edited and reloaded, and a 29 by 29 room three blocks high is cleared around her.
 * Helpers find a hunter's zombie body by its spawner tag, turn Alice toward or away from a point,
 * build a closet around her, and poll the Hound's phase, the first word of describe, every ten
 * ticks. The tests cover the Shadow's stun and catch, and the Hound's phases and alert.
 */
package com.f66.backrooms.hunt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;
import com.f66.backrooms.entity.EntitySpawner;
import com.f66.backrooms.fear.FearPlaces;
import com.f66.backrooms.fear.Gaze;
import com.f66.backrooms.item.Torch;

import java.io.File;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Shadow (Ombra) and the Hound (Segugio). */
class HuntersTest {

    @TempDir
    File dir;
    /**
     * Created by enter in each test and closed after each test by stop.
     */
    TestServer ts;
    CraftPlayer alice;
    Segugio segugio;

    @AfterEach
    void stop() {
        ts.close();
    }

    /** Starts with the Hound's first wait, enters the level dx blocks from its spawn and clears the walls within 14. */
    private void enter(String level, int firstSeconds, int dx) {
        ts = new TestServer(dir);
        ts.plugin.getDirector().stop();        // no cards, blackouts or level creatures: only the hunters
        ts.plugin.getDark().stop();
        ts.plugin.getEntitySpawner().stop();
        // Both list entries are firstSeconds, leaving no spread in the Hound's first wait.
        ts.plugin.getConfig().set("segugio.first_seconds", List.of(firstSeconds, firstSeconds));
        ts.plugin.getConfig().set("ombra.torch_ticks_to_stun", 6);   // its hunt crosses the beam's 14 blocks in a second
        segugio = ts.plugin.getSegugio();
        // The edits above only reach the hunters when they reload their sections, hence the
        // explicit loadConfig calls.
        segugio.loadConfig(ts.plugin.getConfig().getConfigurationSection("segugio"));
        ts.plugin.getOmbra().loadConfig(ts.plugin.getConfig().getConfigurationSection("ombra"));
        alice = ts.server.join("Alice");
        assertTrue(ts.plugin.getTransitionManager().moveTo(alice, level));
        Location at = alice.getLocation().add(dx, 0, 0);
        // Shifting the block coordinates right by 4 gives the chunk (block x 205 gives chunk 12,
        // block x -1 gives chunk -1); the chunk is loaded before FearPlaces.standing looks for a
        // place to stand there.
        alice.getWorld().getChunkAt(at.getBlockX() >> 4, at.getBlockZ() >> 4);
        alice.teleport(FearPlaces.standing(alice.getWorld(), at.getBlockX(), at.getBlockY(), at.getBlockZ()));
        // Clears y offsets 0 to 2 over a 29 by 29 square around her feet, so the level's walls
        // neither block the hunters' paths nor the torch beam.
        for (int x = -14; x <= 14; x++) {
            for (int z = -14; z <= 14; z++) {
                for (int y = 0; y <= 2; y++) {
                    alice.getLocation().add(x, y, z).getBlock().setType(Material.AIR);
                }
            }
        }
    }

    /**
     * Searches 64 blocks out horizontally and 16 vertically for a zombie whose spawner tag equals
     * tag; null once the body is gone, which the loops use to stop.
     */
    private Zombie body(String tag) {
        for (Entity e : alice.getNearbyEntities(64, 16, 64)) {
            if (e instanceof Zombie z && tag.equals(e.getPersistentDataContainer().get(EntitySpawner.TAG, PersistentDataType.STRING))) {
                return z;
            }
        }
        return null;
    }

    private void face(Location at, boolean away) {
        Location eye = alice.getEyeLocation();
        // The vector from her eye to the point, negated when away, sets the direction on the
        // location getLocation returns, and that location's yaw and pitch are then applied.
        Location look = alice.getLocation().setDirection(at.toVector().subtract(eye.toVector()).multiply(away ? -1 : 1));
        alice.setRotation(look.getYaw(), look.getPitch());
    }

    /** A closet around Alice's feet: the marker floor, three walls, a roof and a closed door. */
    private void closet() {
        Block cell = alice.getLocation().getBlock();
        cell.getRelative(0, -1, 0).setType(Material.STRIPPED_BIRCH_WOOD);
        cell.getRelative(0, 2, 0).setType(Material.YELLOW_TERRACOTTA);
        // The side at z -1 gets an oak door with air above; the other three sides get two
        // terracotta blocks each, below the terracotta roof two up and above the marker wood
        // floor.
        for (int[] s : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            Block side = cell.getRelative(s[0], 0, s[1]);
            side.setType(s[1] == -1 ? Material.OAK_DOOR : Material.YELLOW_TERRACOTTA);
            side.getRelative(0, 1, 0).setType(s[1] == -1 ? Material.AIR : Material.YELLOW_TERRACOTTA);
        }
        // closetDoor must accept the build, or the later hiding steps would test nothing.
        assertTrue(ts.plugin.getHiding().closetDoor(alice) != null);
    }

    private String phase() {
        // describe starts with the phase word; for example, "quiet in 8s" gives "quiet".
        return segugio.describe(alice).split(" ")[0];
    }

    private boolean until(String phase, int seconds) {
        // At most seconds * 2 rounds of 10 ticks, so seconds seconds in all; the result says
        // whether the phase was reached.
        for (int t = 0; t < seconds * 2 && !phase().equals(phase); t++) {
            ts.server.tick(10);
        }
        return phase().equals(phase);
    }

    /** Until the Hound chases Alice: one that leaves her unseen is sent again. */
    private void chased() {
        // Up to 360 rounds of 10 ticks, 180 seconds; soon sends a Hound that has gone quiet again.
        for (int t = 0; t < 3 * 120 && !phase().equals("chase"); t++) {
            if (phase().equals("quiet")) segugio.soon(alice);
            ts.server.tick(10);
        }
        assertEquals("chase", phase());
    }

    @Test
    void theShadowHuntsIsStunnedByTheTorchBeamLeavesAClosetAndOtherwiseCatches() {
        enter("level_0", 1000, 0);
        alice.getInventory().setItemInMainHand(Torch.item(1.0, true));
        assertTrue(ts.plugin.getOmbra().start(alice));
        // Every 5 ticks for up to 30 s (120 rounds) she looks 1.2 above the Shadow's feet, until
        // the enderman hurt sound shows the stun or the body is gone.
        for (int t = 0; t < 30 * 4 && body("ombra") != null && !alice.seen().toString().contains("entity.enderman.hurt"); t++) {
            face(body("ombra").getLocation().add(0, 1.2, 0), false);   // seen, it stops showing itself and hunts
            ts.server.tick(5);
        }
        assertTrue(alice.seen().toString().contains("entity.enderman.hurt"), "stunned");
        // Turned away and in a closet, she waits up to 60 seconds for the Shadow to end, then must
        // be at full 20 health and 40 sanity.
        face(body("ombra").getLocation(), true);
        closet();
        for (int t = 0; t < 60 && ts.plugin.getOmbra().active(alice); t++) {
            ts.server.tick(20);
        }
        assertEquals(20.0, alice.getHealth(), 0.01);
        assertEquals(40, ts.plugin.getMind().sanity(alice), 0.5);   // sanity after the escape

        // Second run, with no torch and the door removed so the closet is not whole: the Shadow
        // catches her, leaving 8 health, darkness and 30 sanity.
        alice.getInventory().setItemInMainHand(null);
        ts.plugin.getHiding().closetDoor(alice).setType(Material.AIR);
        assertTrue(ts.plugin.getOmbra().start(alice));
        for (int t = 0; t < 60 * 4 && body("ombra") != null; t++) {
            face(body("ombra").getLocation().add(0, 1.2, 0), false);
            ts.server.tick(5);
        }
        assertFalse(ts.plugin.getOmbra().active(alice));
        assertEquals(8.0, alice.getHealth(), 0.01);
        assertTrue(alice.hasPotionEffect(PotionEffectType.DARKNESS));
        assertEquals(30, ts.plugin.getMind().sanity(alice), 0.5);
    }

    @Test
    void afterItsFirstWaitTheHoundSpawnsOutOfSightChasesBitesAndInLevel4DragsBackTowardTheSpawn() {
        enter("level_4", 8, 200);
        // At 7 s the 8 s first wait has not run out, so the phase is still quiet; within 3 more
        // seconds it must turn near.
        ts.server.tick(7 * 20);
        assertEquals("quiet", phase());
        assertTrue(until("near", 3));
        double d = body("segugio").getLocation().distance(alice.getLocation());
        // The body must appear 20 to 38 blocks away, at a spot where Gaze.unseen says she cannot
        // see its eyes.
        assertTrue(d >= 20 && d <= 38, "spawned " + d + " away");
        assertTrue(Gaze.unseen(alice, body("segugio").getEyeLocation()));

        // Her x before the chase, used to measure how far the bite drags her.
        double x = alice.getX();
        chased();
        assertTrue(until("quiet", 20));
        ts.server.tick(5);
        assertEquals(8.0, alice.getHealth(), 0.01);
        assertTrue(alice.hasPotionEffect(PotionEffectType.DARKNESS));
        // After the bite she ends about 150 blocks toward smaller x, within 10, since she entered
        // 200 blocks along +x from the spawn.
        assertEquals(x - 150, alice.getX(), 10);
        assertEquals(20, alice.getLocation().getBlockY());   // on the floor, not on the roof
    }

    @Test
    void theHoundGoesQuietNearChaseSearchAndQuietAgainAndAnAlertDrawsIt() {
        enter("level_1", 100, 0);
        ts.server.tick(20);
        segugio.alert(alice, alice.getLocation());     // a lever pulled: the hunt comes closer
        // After the alert describe reads "quiet in 8s", well short of the 100 s first wait set by
        // enter.
        assertEquals("quiet in 8s", segugio.describe(alice));
        assertTrue(until("near", 10));
        chased();
        closet();   // the Hound loses her and searches
        assertTrue(until("search", 2));
        // an alert draws the search to its spot: the Hound set 4 blocks out of the closet, the spot 6 blocks
        // on, both well inside the cleared room (where it was, the spot could lie behind the level's walls)
        body("segugio").teleport(alice.getLocation().add(4, 0, 0));
        body("segugio").getPathfinder().stopPathfinding();
        Location spot = alice.getLocation().add(10, 0, 0);
        segugio.alert(alice, spot);
        double nearest = Double.MAX_VALUE;
        // Up to 12 s in 10-tick steps, tracking the Hound's closest approach; it starts 6 blocks
        // from the spot, so getting under 6 shows it moved toward the spot.
        for (int t = 0; t < 12 * 2 && body("segugio") != null; t++) {
            ts.server.tick(10);
            nearest = Math.min(nearest, body("segugio").getLocation().distance(spot));
        }
        assertTrue(nearest < 6, "drawn to " + spot + ": " + nearest);

        assertTrue(until("quiet", 40));
        assertEquals(20.0, alice.getHealth(), 0.01);
        // Never bitten, she keeps 20 health, and describe must end with "closets 1".
        assertTrue(segugio.describe(alice).endsWith("closets 1"), segugio.describe(alice));
    }
}
