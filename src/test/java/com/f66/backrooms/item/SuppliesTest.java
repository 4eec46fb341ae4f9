/*
 * Checks supplies in level 0. With the director paused for Alice, a supply tagged "supply" is
 * dropped 14 to 36 blocks away around the 30 second mark. Each item is then used through events:
 * the battery ("pila") refills a torch in another slot and is spent, the chocolate ("cioccolato")
 * adds 10 sanity, and the mirror ("specchio") hides her from a watching zombie, with invisibility,
 * for under six seconds. Last, leaving for the main world strips torches and batteries, even from
 * a bundle, while the chocolate and the bread stay.
 */
package com.f66.backrooms.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;
import com.f66.backrooms.entity.EntitySpawner;
import com.f66.backrooms.hunt.Hiding;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.BundleContents;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Item;
import org.bukkit.entity.Zombie;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SuppliesTest {

    @TempDir
    File dir;
    TestServer ts;
    CraftPlayer alice;

    @AfterEach
    void stop() {
        ts.close();
    }

    /**
     * First dropped Item within 40 by 8 by 40 whose spawner tag is "supply", or null when there is
     * none.
     */
    private Item supply() {
        return alice.getNearbyEntities(40, 8, 40).stream().filter(e -> e instanceof Item && "supply".equals(
                e.getPersistentDataContainer().get(EntitySpawner.TAG, PersistentDataType.STRING))).map(Item.class::cast)
                .findFirst().orElse(null);
    }

    /** A right click in the air with the item in the main hand. */
    private void use(ItemStack item) {
        alice.getInventory().setItemInMainHand(item);
        // The event is built by hand and fired through the plugin manager; as no block is clicked,
        // the block is null and the face is SELF.
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(alice, Action.RIGHT_CLICK_AIR,
                alice.getInventory().getItemInMainHand(), null, BlockFace.SELF, EquipmentSlot.HAND, null));
    }

    @Test
    void aSupplyDropsAheadTheBatteryChocolateAndMirrorWorkAndTorchesAndBatteriesStayInside() {
        ts = new TestServer(dir);
        alice = ts.server.join("Alice");
        assertTrue(ts.plugin.getTransitionManager().moveTo(alice, "level_0"));
        ts.plugin.getDirector().pause(alice, true);
        // After 28 seconds no supply may exist yet; the loop then waits up to 12 more seconds in
        // one-second steps.
        ts.server.tick(28 * 20);
        assertEquals(null, supply());
        for (int t = 0; t < 12 && supply() == null; t++) {
            ts.server.tick(20);   // at 30 seconds, or five seconds on when there was no place
        }
        double d = supply().getLocation().distance(alice.getLocation());
        assertTrue(d >= 14 && d <= 36, "dropped " + d + " away");

        alice.getInventory().clear();
        // A torch at 0.3 charge in slot 5, not the main hand, must be filled to 1.0 by using the
        // battery in the main hand.
        alice.getInventory().setItem(5, Torch.item(0.3, false));
        use(Supplies.item("pila", 0));
        assertEquals(1.0, Torch.charge(alice.getInventory().getItem(5)), 0.001);
        assertTrue(alice.getInventory().getItemInMainHand().isEmpty(), "the battery is spent");

        ts.server.tick(20);
        // Sanity is set to 50, and the consume event for chocolate, fired directly, must raise it
        // to 60.
        ts.plugin.getMind().set(alice, 50);
        Bukkit.getPluginManager().callEvent(new PlayerItemConsumeEvent(alice, Supplies.item("cioccolato", 0)));
        assertEquals(60, ts.plugin.getMind().sanity(alice), 0.01);

        // A zombie with AI off two blocks away serves as the watcher for Hiding.state.
        Zombie watcher = alice.getWorld().spawn(alice.getLocation().add(2, 0, 0), Zombie.class, z -> z.setAI(false));
        assertEquals(Hiding.NONE, ts.plugin.getHiding().state(alice, watcher));
        use(Supplies.item("specchio", 0));
        assertEquals(Hiding.HIDDEN, ts.plugin.getHiding().state(alice, watcher));
        assertTrue(alice.hasPotionEffect(PotionEffectType.INVISIBILITY));
        ts.server.tick(6 * 20);
        assertEquals(Hiding.NONE, ts.plugin.getHiding().state(alice, watcher));

        // outside the Backrooms torches and batteries are taken away, even from a bundle
        ItemStack bundle = new ItemStack(Material.BUNDLE);
        bundle.setData(DataComponentTypes.BUNDLE_CONTENTS, BundleContents.bundleContents(List.of(
                Torch.item(0.5, false), Supplies.item("pila", 0), new ItemStack(Material.BREAD))));
        // The bundle holds a torch, a battery and bread; a loose battery and chocolate go beside
        // it.
        alice.getInventory().addItem(bundle, Supplies.item("pila", 0), Supplies.item("cioccolato", 0));

        // The inventory is read right after the teleport with no tick, so the removal must happen
        // as she changes world.
        alice.teleport(Bukkit.getWorld("world").getSpawnLocation());
        List<ItemStack> left = Arrays.stream(alice.getInventory().getContents()).filter(Objects::nonNull).toList();
        assertFalse(left.stream().anyMatch(KeepInside::is));
        assertTrue(left.stream().anyMatch(i -> "cioccolato".equals(Supplies.idOf(i))));
        ItemStack kept = left.stream().filter(i -> i.getType() == Material.BUNDLE).findFirst().orElseThrow();
        assertEquals(List.of(Material.BREAD), kept.getData(DataComponentTypes.BUNDLE_CONTENTS).contents().stream()
                .map(ItemStack::getType).toList());
    }
}
