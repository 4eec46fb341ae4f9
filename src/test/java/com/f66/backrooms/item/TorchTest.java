/*
 * Checks the kit torch given on entering level 0. The first test aims it at the floor and reads
 * the lines each player was sent: light blocks for Alice and for Bob two blocks away, nothing for
 * Carol 60 blocks away, and a 50% action bar. The torch also refuses the off hand and goes out
 * when dropped. The second test compares the kit torch, which holds its 0.5 charge through its
 * free seconds, with a full torch that drains at once, then times the kit torch to flat.
 */
package com.f66.backrooms.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ServerConsole;

class TorchTest {

    @TempDir
    File dir;

    /**
     * True when any line the player was sent begins with start and contains part; an empty part
     * matches every line with that start.
     */
    private static boolean saw(CraftPlayer p, String start, String part) {
        return p.seen().stream().anyMatch(l -> l.startsWith(start) && l.contains(part));
    }

    @Test
    void theKitTorchLightsWhereThePlayerAimsForThePlayersNearAndStaysInTheMainHand() {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.server.join("Alice");
            CraftPlayer bob = ts.server.join("Bob");
            CraftPlayer carol = ts.server.join("Carol");
            ts.plugin.getTransitionManager().moveTo(alice, "level_0");
            assertTrue(Torch.isTorch(alice.getInventory().getItemInMainHand()));
            // Bob never entered the Backrooms, so he has no kit.
            assertTrue(bob.getInventory().isEmpty(), "no kit outside the Backrooms");
            bob.teleport(alice.getLocation().add(2, 0, 0));
            carol.teleport(alice.getLocation().add(60, 0, 0));

            ServerConsole.line(ts.server, "look Alice 0 90");   // at the floor: never a wall in the way
            ServerConsole.line(ts.server, "use Alice");
            ts.server.tick(21);
            assertTrue(alice.seen().contains("actionbar: Torch 50%"));
            assertTrue(saw(alice, "block: ", "minecraft:light[level=") && saw(bob, "block: ", "minecraft:light[level="));
            assertFalse(saw(carol, "block: ", ""), "beyond viewer_radius");

            // swap must leave the torch in the main hand; drop then leaves an item within 4 blocks
            // whose stack reads as off, and Alice's torch is no longer lit.
            ServerConsole.line(ts.server, "swap Alice");
            assertTrue(Torch.isTorch(alice.getInventory().getItemInMainHand()), "not into the off hand");
            ServerConsole.line(ts.server, "drop Alice");
            ts.server.tick(2);
            Item dropped = (Item) alice.getNearbyEntities(4, 4, 4).stream().filter(Item.class::isInstance).findFirst().orElseThrow();
            assertFalse(Torch.on(dropped.getItemStack()), "a dropped torch goes out");
            assertFalse(ts.plugin.getTorch().lit(alice));
        }
    }

    @Test
    void aKitTorchSpendsItsFreeSecondsFirstThenDrainsToEmpty() {
        try (TestServer ts = new TestServer(dir)) {
            // Spawner, director and darkness are stopped, so nothing but the torches acts on the
            // charges.
            ts.plugin.getEntitySpawner().stop();
            ts.plugin.getDirector().stop();
            ts.plugin.getDark().stop();
            CraftPlayer alice = ts.server.join("Alice");
            CraftPlayer bob = ts.server.join("Bob");
            ts.plugin.getTransitionManager().moveTo(alice, "level_0");
            ts.plugin.getTransitionManager().moveTo(bob, "level_0");
            bob.getInventory().setItemInMainHand(Torch.item(1.0, false));   // no free seconds on it
            ServerConsole.line(ts.server, "use Alice");
            ServerConsole.line(ts.server, "use Bob");
            // The kit stack is read once here, and the later charge and on checks read it.
            ItemStack kit = alice.getInventory().getItemInMainHand();

            // At 59 s the kit still reads exactly 0.5, while Bob's torch, drained from the start,
            // is already below 0.75.
            ts.server.tick(20 * 59);
            assertEquals(0.5, Torch.charge(kit));
            assertTrue(Torch.charge(bob.getInventory().getItemInMainHand()) < 0.75, "drained from the start");
            assertFalse(saw(alice, "title: The battery drains", ""));
            // Three more seconds, 62 s in, bring the title saying the battery drains.
            ts.server.tick(60);
            assertTrue(saw(alice, "title: The battery drains", ""));
            ts.server.tick(20 * 84);   // a half charge lasts 90 s
            assertTrue(Torch.on(kit));
            // The steps so far total 59 + 3 + 84 + 7 = 153 s (3060 ticks); the 84 s step leaves
            // the torch on, and the last 7 s leave it off at charge 0 with the flat-battery action
            // bar.
            ts.server.tick(20 * 7);
            assertFalse(Torch.on(kit));
            assertEquals(0, Torch.charge(kit));
            assertTrue(alice.seen().contains("actionbar: The torch battery is flat."));
        }
    }
}
