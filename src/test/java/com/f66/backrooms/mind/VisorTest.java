/*
 * Follows the Visor helmet through its uses on one player. A statica overlay removes itself after
 * a while; a flash survives a console click, is refused by a drag and vanishes when thrown; no
 * visor item lies near the spot of death; and the helmet comes off when the player leaves for the
 * first world. Each step is triggered by a console line, a fired event or a direct action, and
 * then the helmet slot or nearby entities are checked.
 */
package com.f66.backrooms.mind;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Item;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ServerConsole;

class VisorTest {

    @TempDir
    File dir;

    @Test
    void theOverlayHelmetCannotBeMovedThrownOrKeptAndComesOffOutside() {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.server.join("Alice");
            Visor visor = ts.plugin.getVisor();
            ts.plugin.getTransitionManager().moveTo(alice, "level_0");
            // A statica of 40 is outlasted by the 50 ticks that follow, after which the helmet
            // slot must be empty.
            visor.statica(alice, 40);
            assertTrue(Visor.isVisor(alice.getInventory().getHelmet()));
            assertTrue(alice.seen().stream().anyMatch(l -> l.startsWith("sound: block.fire.extinguish")));
            ts.server.tick(50);
            assertNull(alice.getInventory().getHelmet(), "the static is over");

            visor.flash(alice, "morso", 400);
            ItemStack helmet = alice.getInventory().getHelmet();
            // After a console click at 5, the visor must still be worn and nothing may sit on the
            // cursor.
            ServerConsole.line(ts.server, "click Alice 5");
            assertTrue(Visor.isVisor(alice.getInventory().getHelmet()) && alice.getItemOnCursor().isEmpty());
            // A drag placing the helmet into raw slot 20 must be cancelled by the plugin's
            // listener.
            InventoryDragEvent drag = new InventoryDragEvent(alice.getOpenInventory(), null, helmet, false, Map.of(20, helmet));
            Bukkit.getPluginManager().callEvent(drag);
            assertTrue(drag.isCancelled());
            // The copy is first dropped as an entity and then the drop event is fired, so the
            // check is that the listener removes that entity.
            Item thrown = alice.getWorld().dropItem(alice.getLocation(), helmet.clone());
            Bukkit.getPluginManager().callEvent(new PlayerDropItemEvent(alice, thrown));
            assertFalse(thrown.isValid(), "a thrown visor is gone");

            Block at = alice.getLocation().getBlock();
            // 100 damage kills the player. No item entity holding a visor may lie within 3 blocks
            // of where they stood.
            alice.damage(100);
            assertTrue(at.getWorld().getNearbyEntities(BoundingBox.of(at.getRelative(-3, -3, -3), at.getRelative(3, 3, 3)))
                    .stream().noneMatch(e -> e instanceof Item i && Visor.isVisor(i.getItemStack())), "not dropped");
            ts.server.tick();   // respawned
            ts.plugin.getTransitionManager().moveTo(alice, "level_0");
            visor.flash(alice, "morso", 400);
            assertTrue(Visor.isVisor(alice.getInventory().getHelmet()));
            // Teleporting to the first world's spawn takes the player out of the levels, and the
            // helmet slot must then be empty.
            alice.teleport(ts.server.getWorlds().get(0).getSpawnLocation());
            assertNull(alice.getInventory().getHelmet(), "off outside the Backrooms");
        }
    }
}
