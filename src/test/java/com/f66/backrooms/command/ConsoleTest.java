/*
 * Opens the staff panel for a target player as an op, checks its layout, then clicks a slot
 * through the console's scripted click line. Slot 0 shows the Director's state, and card items
 * appear only for cards that fit the target's current level. Slot 36 holds the statica button, so
 * clicking it should put static on the target's visor. The panel must close one tick after the
 * click.
 */
package com.f66.backrooms.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;
import com.f66.backrooms.mind.Visor;

import java.io.File;
import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ServerConsole;

class ConsoleTest {

    @TempDir
    File dir;

    @Test
    void anOpClicksStaticaThePanelClosesAndAliceGetsStatic() {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.server.join("Alice");
            ts.plugin.getTransitionManager().moveTo(alice, "level_0");
            CraftPlayer bob = ts.server.join("Bob");
            bob.setOp(true);

            ts.server.playerCommand(bob, "bckr console Alice");
            Inventory panel = bob.getOpenInventory().getTopInventory();
            // The panel is a 54-slot chest view.
            assertEquals(54, panel.getSize());
            assertEquals(Material.LIME_DYE, panel.getItem(0).getType());   // the Director runs: pause
            assertTrue(holds(panel, Material.OAK_PLANKS));                 // knock, a card of every level
            assertFalse(holds(panel, Material.COBWEB));                    // a card of the raid levels only
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, panel.getItem(36).getType());

            ServerConsole.line(ts.server, "click Bob 36");
            // The click takes nothing out: the cursor stays empty and the pane stays in its slot.
            assertTrue(bob.getItemOnCursor().isEmpty());                   // nothing is taken out
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, panel.getItem(36).getType());
            // One tick lets the panel close. Afterwards the op's open view is their own crafting
            // inventory again.
            ServerConsole.line(ts.server, "wait 1");
            assertEquals(InventoryType.CRAFTING, bob.getOpenInventory().getType());
            assertTrue(Visor.isVisor(alice.getInventory().getHelmet()));
        }
    }

    private static boolean holds(Inventory inv, Material type) {
        // Empty slots come back as null and are skipped.
        return Arrays.stream(inv.getContents()).anyMatch(i -> i != null && i.getType() == type);
    }
}
