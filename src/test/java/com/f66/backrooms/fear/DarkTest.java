/*
 * Drives a level 1 blackout with its figure, and then a blackout with the Smiler, on Alice
 * standing on a lit stone floor built above the rooms. The durations and figure steps are fixed
 * through the config and reloaded, so the timings are predictable. The helpers count the block
 * lines sent to her, which measure how many lamps were darkened and restored. They also turn her
 * toward or away from an entity and find the first entity of a type near her. The fields are set
 * inside the test and the server is closed afterwards.
 */
package com.f66.backrooms.fear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;
import com.f66.backrooms.item.Torch;

import java.io.File;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.TextDisplay;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DarkTest {

    @TempDir
    File dir;
    TestServer ts;
    CraftPlayer alice;

    @AfterEach
    void stop() {
        ts.close();
    }

    /**
     * Each "block: " line is a block change shown to the player; the difference against a baseline
     * gives the number of lamps darkened or sent back.
     */
    private long blockLines() {
        return alice.seen().stream().filter(l -> l.startsWith("block: ")).count();
    }

    private void face(Location at) {
        // The direction runs from her eye to the target; only the resulting yaw and pitch are
        // applied, so her position stays the same.
        Location look = alice.getLocation().setDirection(at.toVector().subtract(alice.getEyeLocation().toVector()));
        alice.setRotation(look.getYaw(), look.getPitch());
    }

    private void turnAway(Entity e) {
        // The point eye + (eye − entity) is the entity mirrored through her eye, so facing it
        // turns her directly away.
        face(alice.getEyeLocation().add(alice.getEyeLocation().toVector().subtract(e.getLocation().toVector())));
    }

    private <T extends Entity> T near(Class<T> type) {
        // Searches 40 blocks across and 8 up or down, and throws if no such entity is found.
        return alice.getNearbyEntities(40, 8, 40).stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    @Test
    void aBlackoutDarkensTheLampsTheFigureCreepsAndStrikesTheLampsReturnAndTheSmilerCreepsIsPushedBackAndBites() {
        ts = new TestServer(dir);
        alice = ts.server.join("Alice");
        Dark dark = ts.plugin.getDark();
        // A fixed duration of 40 seconds, so the 45 seconds waited below are certain to outlast
        // it.
        ts.plugin.getConfig().set("darkness.duration_seconds", List.of(40, 40));
        ts.plugin.getConfig().set("darkness.figure.step_seconds", List.of(3, 3));   // within reach in 7 steps at most
        ts.plugin.getConfig().set("darkness.figure.step_blocks", List.of(4, 4));
        // Setting config values has no effect until the sections are loaded again, so Dark and the
        // figure are reloaded here.
        dark.loadConfig(ts.plugin.getConfig().getConfigurationSection("darkness"));
        ts.plugin.getDirector().figure().loadConfig(ts.plugin.getConfig().getConfigurationSection("darkness.figure"));
        assertTrue(ts.plugin.getTransitionManager().moveTo(alice, "level_1"));
        ts.plugin.getDirector().pause(alice, true);   // no cards, no Hound
        // an open floor above the rooms, lit by lamps in it
        World w = alice.getWorld();
        Location c = alice.getLocation();
        for (int x = -30; x <= 30; x++) {
            for (int z = -30; z <= 30; z++) {
                // The floor lies at y 60, with a lantern wherever x and z are both multiples of 4
                // (including negative values, since -4 % 4 is 0), across 61 × 61 blocks.
                c.clone().add(x, 60 - c.getY(), z).getBlock().setType(x % 4 == 0 && z % 4 == 0 ? Material.SEA_LANTERN : Material.STONE);
            }
        }
        // Standing on the floor at y 61, with a yaw of -90 facing +x.
        alice.teleport(new Location(w, c.getBlockX() + 0.5, 61, c.getBlockZ() + 0.5, -90, 0));
        // A second of ticks lets the initial block lines arrive before the baseline is taken.
        ts.server.tick(20);
        long before = blockLines();

        assertTrue(dark.blackoutFigure(alice));
        assertTrue(dark.in(alice));
        long darkened = blockLines() - before;   // the lamps of the rooms below
        assertTrue(darkened >= 10, darkened + " lamps");
        assertFalse(dark.blackout(alice), "one blackout at a time");
        assertTrue(ts.plugin.getDirector().figure().active(alice));

        // back turned, it steps closer while unseen; looked at within reach, it lunges
        Mannequin figure = near(Mannequin.class);
        double start = figure.getLocation().distance(alice.getLocation());
        // Up to 35 seconds, keeping her back to the figure, until it is within 7.9 blocks.
        for (int s = 0; s < 35 && figure.getLocation().distance(alice.getLocation()) > 7.9; s++) {
            turnAway(figure);
            ts.server.tick(20);
        }
        // Unseen, it has closed at least 10 blocks.
        assertTrue(figure.getLocation().distance(alice.getLocation()) < start - 10);
        // Looks at roughly head height, 1.4 blocks above its feet.
        face(figure.getLocation().add(0, 1.4, 0));
        ts.server.tick(20);
        // The lunge takes her from 20 to 8 health, which is 12 damage.
        assertEquals(8.0, alice.getHealth(), 0.01);
        assertTrue(alice.hasPotionEffect(PotionEffectType.DARKNESS));
        assertFalse(ts.plugin.getDirector().figure().active(alice));

        ts.server.tick(45 * 20);
        assertFalse(dark.in(alice));
        // At least as many lines are sent again when the real lamps return, so the total at least
        // doubles.
        assertTrue(blockLines() - before >= 2 * darkened, "the real lamps sent back");

        // the Smiler of a blackout: through the lit floor it creeps while unseen
        alice.setHealth(20);
        alice.setRotation(-90, 0);
        double sanity = ts.plugin.getMind().sanity(alice);

        assertTrue(dark.blackoutSmiler(alice));
        TextDisplay smiler = near(TextDisplay.class);
        double ahead = smiler.getLocation().distance(alice.getLocation());
        // The Smiler appears at least 14 blocks away, ahead of her.
        assertTrue(ahead >= 14, "ahead: " + ahead);
        turnAway(smiler);
        ts.server.tick(60);
        double near = smiler.getLocation().distance(alice.getLocation());
        // In three seconds unseen, it has crept more than 4 blocks closer.
        assertTrue(near < ahead - 4, ahead + " -> " + near);

        // Holding the torch while looking at it drives it back, but costs sanity.
        alice.getInventory().setItemInMainHand(Torch.item(1.0, true));
        face(smiler.getLocation().add(0, 0.5, 0));
        ts.server.tick(40);
        assertTrue(smiler.getLocation().distance(alice.getLocation()) > near + 1, "pushed back");
        assertTrue(ts.plugin.getMind().sanity(alice) < sanity, "staring at it costs");

        alice.getInventory().setItemInMainHand(null);
        turnAway(smiler);
        // Waits up to 20 seconds, stopping at the first loss of health.
        for (int s = 0; s < 20 && alice.getHealth() == 20; s++) {
            ts.server.tick(20);
        }
        // The bite takes 8 health, from 20 to 12, and more than 30 sanity.
        assertEquals(12.0, alice.getHealth(), 0.01);
        assertTrue(ts.plugin.getMind().sanity(alice) < sanity - 30);
        assertFalse(ts.plugin.getSmiler().active(alice));
    }
}
