/*
 * Tests the creature spawner through real level files. enter copies the bundled level YAML, lets
 * the test edit its entity_instances, saves it into the data folder before the server starts, then
 * moves the first player into the level. spawnerConfig changes spawner settings at run time by
 * writing the plugin config and reloading that section, so it only works after enter has made the
 * server. Creatures are found by a tag value starting with "entity:" within 40 blocks across and
 * 16 up or down of a player. look and horizontal work on the flat vector between player and
 * creature, with its y set to zero.
 */
package com.f66.backrooms.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;
import com.f66.backrooms.api.event.BackroomsEntityHitEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntitySpawnerTest {

    @TempDir
    File dir;
    TestServer ts;
    EntitySpawner spawner;
    CraftPlayer alice;

    @AfterEach
    void stop() {
        if (ts != null) ts.close();
    }

    /** Writes the bundled level file with its entity_instances edited, starts, and moves Alice into the level. */
    private void enter(String levelId, Consumer<ConfigurationSection> instances) throws IOException {
        // The bundled file is read from the test classpath.
        YamlConfiguration file = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getResourceAsStream("/levels/" + levelId + ".yml"), StandardCharsets.UTF_8));
        if (instances != null) instances.accept(file.getConfigurationSection("entity_instances"));
        // It is saved before TestServer starts so that the plug-in loads the edited file in place
        // of its bundled default.
        file.save(new File(TestServer.data(dir), "levels/" + levelId + ".yml"));
        ts = new TestServer(dir);
        spawner = ts.plugin.getEntitySpawner();
        alice = join("Alice", levelId);
    }

    private CraftPlayer join(String name, String levelId) {
        CraftPlayer p = ts.server.join(name);
        assertTrue(ts.plugin.getTransitionManager().moveTo(p, levelId));
        return p;
    }

    /** Keeps only the given instances of the level file. */
    private static Consumer<ConfigurationSection> only(String id) {
        // Every key other than id is set to null, which removes that instance. The keys are
        // collected into a list first so removal does not happen while they are still being
        // streamed.
        return s -> s.getKeys(false).stream().filter(k -> !k.equals(id)).toList().forEach(k -> s.set(k, null));
    }

    private void spawnerConfig(String key, int value) {
        ts.plugin.getConfig().set("backrooms.entity_spawner." + key, value);
        // Reloading the section applies the change without restarting the server.
        spawner.loadConfig(ts.plugin.getConfig().getConfigurationSection("backrooms.entity_spawner"));
    }

    /** The spawner's creatures near the player (tag entity:<id>). */
    private static List<Entity> creatures(Player p) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : p.getNearbyEntities(40, 16, 40)) {
            String tag = e.getPersistentDataContainer().get(EntitySpawner.TAG, PersistentDataType.STRING);
            if (tag != null && tag.startsWith("entity:")) out.add(e);
        }
        return out;
    }

    /** The single creature spawned for Alice within the next second (check_seconds 1). */
    private Entity nextCreature() {
        // With a one-second check, 20 ticks run exactly one check, and exactly one creature must
        // result.
        spawnerConfig("check_seconds", 1);
        ts.server.tick(20);
        List<Entity> found = creatures(alice);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private void look(Entity e, boolean at) {
        Vector d = e.getLocation().toVector().subtract(alice.getLocation().toVector()).setY(0);
        // The flat direction is used as is to face the creature, or negated to turn away. Only the
        // yaw is applied, with pitch 0.
        Location l = alice.getLocation().setDirection(at ? d : d.multiply(-1));
        alice.setRotation(l.getYaw(), 0);
    }

    private double horizontal(Entity e) {
        return e.getLocation().toVector().subtract(alice.getLocation().toVector()).setY(0).length();
    }

    @Test
    void aCreatureAppearsBetween12And25BlocksAwayWithinTheCheckInterval() throws IOException {
        enter("level_0", null);

        // 599 ticks is one short of 30 s × 20 = 600, so no check has fired yet. The next tick runs
        // the first check.
        ts.server.tick(599);   // check_seconds: 30
        assertTrue(creatures(alice).isEmpty());
        ts.server.tick();
        List<Entity> found = creatures(alice);
        assertEquals(1, found.size(), "max_entities_per_player: 1");
        // an approaching one may already have taken its first step of 0.2
        double d = horizontal(found.get(0));
        // The lower bound is 12 minus one 0.2 step, which gives 11.8.
        assertTrue(d >= 11.8 && d <= 25, "distance " + d);
    }

    @Test
    void anApproachingAttackerMovesOnlyUnseenAndHitsOnReach() throws IOException {
        enter("level_0", only("level0_attacker_shadow"));
        Entity shadow = nextCreature();
        assertTrue(spawner.hunted(alice));

        look(shadow, true);
        double far = horizontal(shadow);
        ts.server.tick(40);
        // While looked at, the creature keeps its exact distance for 40 ticks.
        assertEquals(far, horizontal(shadow), 1e-9);

        look(shadow, false);
        ts.server.tick(5);
        // Five unseen ticks at 0.2 a tick bring it 1.0 block closer.
        assertEquals(far - 1.0, horizontal(shadow), 0.05);   // 0.2 a tick

        double health = alice.getHealth();
        // Ticks until the creature is gone, capped at 200 ticks so the loop cannot run forever.
        for (int i = 0; i < 200 && shadow.isValid(); i++) ts.server.tick();
        assertEquals(health - 6.0, alice.getHealth(), 1e-9);   // damage: 6.0
        assertFalse(shadow.isValid(), "gone after its hit");
        assertFalse(spawner.hunted(alice));
    }

    @Test
    void aFleeingCreatureVanishesOnceLookedAt() throws IOException {
        enter("level_1", null);
        // Backdating the entry by 60,000 ms makes the spawner see a minute already spent in the
        // level.
        ts.plugin.getPlayerStateManager().get(alice).setEntryTimestamp(System.currentTimeMillis() - 60_000);
        // A pitch of -90 looks straight up, so the fleeing creature is not in view while it
        // spawns.
        alice.setRotation(0, -90);   // up at the ceiling while it comes
        Entity glimpse = nextCreature();

        ts.server.tick(20);
        assertTrue(glimpse.isValid());
        look(glimpse, true);
        // A single tick after being looked at is enough for it to vanish.
        ts.server.tick();
        assertFalse(glimpse.isValid());
        assertTrue(creatures(alice).isEmpty());
    }

    @Test
    void aStaringCreatureKeepsFacingThePlayerAndGoesWhenApproached() throws IOException {
        enter("level_0", only("level0_watcher"));
        Entity watcher = nextCreature();
        assertTrue(watcher instanceof ArmorStand);
        Location at = watcher.getLocation();

        alice.teleport(alice.getLocation().add(3, 0, 2));
        ts.server.tick(2);   // rotate_interval_ticks: 2
        Vector to = alice.getLocation().toVector().subtract(at.toVector());
        // This is the yaw from the creature to the player, with north at 180. For an offset of x
        // 3, z 2 it gives atan2(-3, 2) ≈ -56.3. IEEEremainder wraps the difference into [-180,
        // 180], so a stored yaw of 303.7 also passes.
        double facing = Math.toDegrees(Math.atan2(-to.getX(), to.getZ()));
        assertEquals(0, Math.IEEEremainder(watcher.getYaw() - facing, 360), 0.01);
        // A starer only turns; its position never changes.
        assertEquals(0, at.distance(watcher.getLocation()), 1e-9);

        // Four blocks from its spot is inside the 6.0 despawn distance.
        alice.teleport(at.clone().add(4, 0, 0));   // despawn_distance: 6.0
        ts.server.tick(2);
        assertFalse(watcher.isValid());
    }

    @Test
    void anInstanceAtEscalation2SpawnsOnlyAfterTwoMinutesInTheLevel() throws IOException {
        enter("level_0", only("level0_attacker_shadow").andThen(
                s -> s.set("level0_attacker_shadow.min_escalation", 2)));
        spawnerConfig("check_seconds", 1);

        ts.server.tick(100);
        // escalation counts wall-clock minutes: 10 s short of two, whatever the 60 ticks take
        ts.plugin.getPlayerStateManager().get(alice).setEntryTimestamp(System.currentTimeMillis() - 110_000);
        ts.server.tick(60);
        assertTrue(creatures(alice).isEmpty());
        // 120,000 ms reads as two whole minutes, which reaches min_escalation 2.
        ts.plugin.getPlayerStateManager().get(alice).setEntryTimestamp(System.currentTimeMillis() - 120_000);
        ts.server.tick(20);
        // Twenty ticks hold one check at check_seconds 1.
        assertEquals(1, creatures(alice).size());
    }

    @Test
    void despawnForTakesThatPlayersCreaturesAndACancelledHitLeavesThemUnhurt() throws IOException {
        enter("level_0", only("level0_watcher"));
        CraftPlayer bob = join("Bob", "level_0");
        Entity watcher = nextCreature();
        // The second player's own watcher, found near that player.
        Entity bobs = creatures(bob).get(0);
        List<String> hits = new ArrayList<>();
        // A one-element array lets the listener read a flag that the test changes later.
        boolean[] cancel = {true};
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(BackroomsEntityHitEvent event) {
                hits.add(event.getPlayer().getName() + " " + event.getEntityId());
                event.setCancelled(cancel[0]);
            }
        }, ts.plugin);

        LivingEntity body = (LivingEntity) watcher;
        double health = body.getHealth();
        body.damage(1, alice);
        assertEquals(List.of("Alice level0_watcher"), hits);
        // A cancelled hit is still recorded with the player's name and the instance id, but it
        // leaves health unchanged.
        assertEquals(health, body.getHealth());
        cancel[0] = false;
        body.damage(1, alice);
        // Once not cancelled, the same hit takes 1 health.
        assertEquals(health - 1, body.getHealth(), 1e-9);

        // Only the given player's creatures go; the other player's stays.
        spawner.despawnFor(alice.getUniqueId());
        assertFalse(watcher.isValid());
        assertTrue(bobs.isValid());
    }

    @Test
    void theGlobalAndPerInstanceCapsAndTheLightLimitBoundWhatSpawns() throws IOException {
        // level 0's rooms are lit (light 5 or more at every spot): "dark" never fits
        enter("level_0", s -> {
            // Clears every instance and adds three armor-stand starers. a and b are capped at 1
            // each with no light limit (-1), while dark has no per-player cap but needs light 4 or
            // lower.
            s.getKeys(false).forEach(k -> s.set(k, null));
            for (String id : List.of("a", "b", "dark")) {
                s.set(id + ".type", "figure");
                s.set(id + ".entity", "ARMOR_STAND");
                s.set(id + ".behavior", "stare");
                s.set(id + ".max_per_player", id.equals("dark") ? -1 : 1);
                s.set(id + ".max_light", id.equals("dark") ? 4 : -1);
            }
        });
        spawnerConfig("check_seconds", 1);

        ts.server.tick(200);
        // With the global cap at 1, ten checks over 200 ticks still yield one creature.
        assertEquals(1, creatures(alice).size(), "max_entities_per_player: 1");

        spawnerConfig("max_entities_per_player", 3);
        ts.server.tick(200);
        Set<String> tags = new HashSet<>();
        for (Entity e : creatures(alice)) {
            tags.add(e.getPersistentDataContainer().get(EntitySpawner.TAG, PersistentDataType.STRING));
        }
        // With the cap raised to 3, a and b stop at one each and dark never finds a dark spot, so
        // exactly those two tags remain.
        assertEquals(Set.of("entity:a", "entity:b"), tags);
    }

    @Test
    void aCreatureGoesAfterLifetimeSeconds() throws IOException {
        enter("level_0", only("level0_watcher"));
        Entity watcher = nextCreature();
        // The lifetime is set after the spawn and still applies to that creature: 2 s is 40 ticks,
        // so it is alive at 35 and gone by 45.
        spawnerConfig("lifetime_seconds", 2);

        ts.server.tick(35);
        assertTrue(watcher.isValid());
        ts.server.tick(10);
        assertFalse(watcher.isValid());
    }

    @Test
    void leavingTheWorldOrQuittingTakesThePlayersCreatures() throws IOException {
        enter("level_0", only("level0_watcher"));
        CraftPlayer bob = join("Bob", "level_0");
        Entity watcher = nextCreature();
        Entity bobs = creatures(bob).get(0);

        // Changing world removes only that player's creatures, and quitting removes the other
        // player's.
        alice.teleport(Bukkit.getWorld("world").getSpawnLocation());
        assertFalse(watcher.isValid());
        assertTrue(bobs.isValid());
        ts.server.quit("Bob");
        assertFalse(bobs.isValid());
    }
}
