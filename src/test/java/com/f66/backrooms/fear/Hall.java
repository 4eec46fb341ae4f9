package com.f66.backrooms.fear;

import com.f66.backrooms.TestServer;

import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;

/** Places for the cards, made in level 0 (floor y 20, ceiling y 24) around Alice. */
final class Hall {

    private Hall() {
    }

    /** Alice in level 0 looking south (+z), the walls within r cleared; only the cards a test plays happen. */
    static CraftPlayer alice(TestServer ts, int r) {
        // The deck, the blackout and the level's creatures are all stopped, so only the cards a
        // test plays through play() act on her.
        ts.plugin.getDirector().stop();
        ts.plugin.getDark().stop();   // no blackout (nor its Smiler) once the calm is over
        ts.plugin.getEntitySpawner().stop();
        CraftPlayer alice = ts.server.join("Alice");
        ts.plugin.getTransitionManager().moveTo(alice, "level_0");
        alice.setRotation(0, 0);
        // Layers 20 to 23 are the room between the level 0 floor and ceiling. With r 0 only the
        // two cells above her head are cleared.
        fill(alice, r, 20, 23, Material.AIR);
        return alice;
    }

    /** Sets y0..y1 within r of the player, but for the player's own two cells. */
    static void fill(CraftPlayer p, int r, int y0, int y1, Material m) {
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                for (int y = y0; y <= y1; y++) {
                    // Her feet and head cells are skipped so she is never buried. Offsets count
                    // from y 20, so this holds only while she stands on the level 0 floor.
                    if (x != 0 || z != 0 || y < 20 || y > 21) {
                        p.getLocation().getBlock().getRelative(x, y - 20, z).setType(m, false);
                    }
                }
            }
        }
    }

    /** Sets the column x, z (from the player) from y 20 to 23. */
    static void column(CraftPlayer p, int x, int z, Material m) {
        // Offsets 0 to 3 from her feet give y 20 to 23 when she stands on the floor.
        for (int y = 0; y < 4; y++) {
            p.getLocation().getBlock().getRelative(x, y, z).setType(m, false);
        }
    }

    /** Plays the Director's card on the player, as the deck does; whether it started. */
    static boolean play(TestServer ts, String id, CraftPlayer p) {
        // An unknown id throws from orElseThrow and fails the test, rather than reading as a card
        // that did not start.
        return ts.plugin.getDirector().cards().stream().filter(c -> c.id().equals(id)).findFirst().orElseThrow()
                .run().test(p);
    }

    /** Steps the server, at most max ticks, until an entity of this kind is near the player. */
    static boolean appears(TestServer ts, CraftPlayer p, Class<? extends Entity> kind, int max) {
        // The check comes before each tick. That makes max checks and max ticks, and the last tick
        // is never checked.
        for (int t = 0; t < max; t++, ts.server.tick()) {
            // The box reaches 40 blocks each way across and 10 up or down.
            if (p.getNearbyEntities(40, 10, 40).stream().anyMatch(kind::isInstance)) {
                return true;
            }
        }
        return false;
    }

    /** Lines shown to the player since {@code from} that start with {@code kind}. */
    static long count(CraftPlayer p, int from, String kind) {
        // from is an index into the log, so take seen().size() before the act being counted.
        return p.seen().stream().skip(from).filter(l -> l.startsWith(kind)).count();
    }
}
