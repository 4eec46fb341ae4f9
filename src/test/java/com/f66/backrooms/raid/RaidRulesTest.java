/*
 * Checks the raid rules on a TestServer started in a fresh folder for each test. The first two
 * tests call RaidRules and Raid directly: glob matching of banned item names, items nested in
 * bundles, the command whitelist and the /bckr filter, the insurance pool, and the loss and wear
 * maths. The last two play a live run set up by Raids, which writes an edited config.yml before
 * starting the server. They move the run's clock and the player with console commands sent through
 * command, and read replies back with saw. Tests that get their server from Raids close it
 * themselves rather than through try-with-resources.
 */
package com.f66.backrooms.raid;

import static com.f66.backrooms.raid.Raids.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.BundleContents;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the raid's jobs rest on: banned items, the command whitelist, insurance, doors and TNT. */
class RaidRulesTest {

    /**
     * JUnit gives each test a new folder, so the plugin data and config of one test do not reach
     * the next.
     */
    @TempDir
    File dir;

    @Test
    void bannedItemsMatchByGlobEvenInsideBundlesAndOnlyWhitelistedCommandsPass() {
        try (TestServer ts = new TestServer(dir)) {
            // The list comes from the plugin's shipped config, so these cases follow the patterns
            // it holds; white_bed passing shows that the match ignores case.
            Set<String> banned = Set.copyOf(ts.plugin.getConfig().getStringList("raid.banned_items"));
            for (String item : List.of("RED_SHULKER_BOX", "SHULKER_BOX", "white_bed", "ENDER_CHEST", "TOTEM_OF_UNDYING")) {
                assertTrue(RaidRules.listed(item, banned), item);
            }
            // These names share a word with banned ones, so a pattern must match the whole name,
            // not a part of it.
            for (String item : List.of("SHULKER_SHELL", "BEDROCK", "ENDER_PEARL", "CHEST")) {
                assertFalse(RaidRules.listed(item, banned), item);
            }
            // A trailing * stands for any rest of the name, and the lowercase pattern still
            // matches the uppercase material name.
            assertTrue(RaidRules.listed("DIAMOND_SWORD", Set.of("diamond_*")));

            CraftPlayer alice = ts.server.join("Alice");
            // Puts the ender chest two bundles deep beside bread, so bannedIn has to look inside
            // bundles within bundles; it reports the name in lowercase.
            ItemStack inner = bundle(new ItemStack(Material.ENDER_CHEST));
            alice.getInventory().addItem(bundle(new ItemStack(Material.BREAD), inner));
            assertEquals(List.of("ender_chest"), ts.plugin.getRaid().bannedIn(alice), "a bundle inside a bundle");

            // The whitelist is lowercased here, and the /MSG case shows that allowed lowers the
            // typed command before looking it up.
            Set<String> allowed = new HashSet<>();
            for (String c : ts.plugin.getConfig().getStringList("raid.allowed_commands")) {
                allowed.add(c.toLowerCase(Locale.ROOT));
            }
            assertTrue(RaidRules.allowed("/msg Bob hi", allowed));
            assertTrue(RaidRules.allowed("/MSG Bob hi", allowed));
            // Whatever comes before the colon is dropped, so /essentials:msg is judged as msg,
            // while /minecraft:tp must still be refused.
            assertTrue(RaidRules.allowed("/essentials:msg Bob hi", allowed), "the namespace is dropped");
            assertFalse(RaidRules.allowed("/minecraft:tp Bob", allowed));
            // A bare slash gives an empty command name, and that is refused.
            assertFalse(RaidRules.allowed("/", allowed));
            // bckrAllowed checks only /bckr, namespaced or not: its first word must be in
            // Raid.PLAYER_SUBS, so raid and a missing sub-command are refused, and any other
            // command passes through to be judged by the whitelist.
            assertTrue(RaidRules.bckrAllowed("/bckr pronto", Raid.PLAYER_SUBS));
            assertTrue(RaidRules.bckrAllowed("/backrooms:bckr assicura si", Raid.PLAYER_SUBS));
            assertFalse(RaidRules.bckrAllowed("/bckr raid stato", Raid.PLAYER_SUBS));
            assertFalse(RaidRules.bckrAllowed("/bckr", Raid.PLAYER_SUBS));
            assertTrue(RaidRules.bckrAllowed("/tell Bob hi", Raid.PLAYER_SUBS), "other commands are the whitelist's");
        }
    }

    @Test
    void insuranceCountsTheEntryLessThePriceAndTheDeductibleAndWearsButNeverBreaks() {
        try (TestServer ts = new TestServer(dir)) {
            Raid raid = ts.plugin.getRaid();
            ItemStack beef = new ItemStack(Material.COOKED_BEEF, 20);
            ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
            ItemStack[] entry = {beef, sword, RaidItems.make("sigillo")};
            // The pool starts as what was carried in: 20 beef, one sword and one sigillo.
            RaidLife.Pool pool = new RaidLife.Pool(entry);
            // Pays the entry price as raid.price computes it, with the argument 1; the sigillo is
            // used up by it, as the next line checks.
            pool.spend(raid::price, 1);
            assertEquals(0, pool.left(RaidItems.make("sigillo")), "the price paid is not paid back");
            ItemStack worn = sword.clone();
            // A damage of 700 makes a worn copy, and left still finds it, so wear is ignored when
            // items are matched to the pool.
            worn.editMeta(Damageable.class, m -> m.setDamage(700));
            assertEquals(1, pool.left(worn), "a worn sword is still the sword that came in");
            // Asking for 25 beef takes only the 20 that the pool holds and returns that count,
            // which leaves none.
            assertEquals(20, pool.take(new ItemStack(Material.COOKED_BEEF, 25), 25));
            assertEquals(0, pool.left(beef));

            // With the deductible of 0.25 that the next cases imply, 20 items always lose exactly
            // 5, whatever the draw.
            assertEquals(5, RaidRules.lost(20, raid.deductible, new Random()));
            // 3 × 0.25 = 0.75: the whole part, 0, is lost for sure, and one more item goes when
            // nextDouble falls under 0.75, so a draw of 0.5 gives 1 and 0.9 gives 0.
            assertEquals(1, RaidRules.lost(3, raid.deductible, fixed(0.5)), "0.75 of an item is lost 75% of the time");
            assertEquals(0, RaidRules.lost(3, raid.deductible, fixed(0.9)));
            // 0.3 × 1561 = 468.3, which comes out as 468 added to the current damage of 0.
            assertEquals(468, RaidRules.damaged(0, 1561, 0.3));
            // 1500 + 0.5 × 1561 would pass the maximum; the result is held under 1561, so the item
            // wears but is not destroyed.
            assertTrue(RaidRules.damaged(1500, 1561, 0.5) < 1561, "an almost broken item is not destroyed");

            // Back from a stopped run: what is still carried, and the price when insured.
            CraftPlayer alice = ts.server.join("Alice");
            alice.getInventory().setItem(5, new ItemStack(Material.COOKED_BEEF, 10));
            // The entry snapshot is sized like her inventory, with the three entry items in slots
            // 0 to 2 and null everywhere else.
            ItemStack[] full = new ItemStack[alice.getInventory().getContents().length];
            System.arraycopy(entry, 0, full, 0, entry.length);
            // For each entry slot entryKept gives what she still has of it: the beef shrinks to
            // the 10 she carries, the sword she lost is empty, and the sigillo comes back only
            // when insured is true.
            ItemStack[] kept = raid.entryKept(alice, full, true);
            assertEquals(10, kept[0].getAmount());
            assertTrue(kept[1].isEmpty());
            assertTrue(RaidItems.is(kept[2], "sigillo"));
            assertTrue(raid.entryKept(alice, full, false)[2].isEmpty());
        }
    }

    @Test
    void doorsOpenByKindTheTimedOneFromItsMinuteTheKeyedOneWithAKey() {
        // minute 20 would send a wave of mobs at her while she holds the door
        Raids r = new Raids(dir, "mobs:\n    enabled: true", "mobs:\n    enabled: false");
        CraftPlayer alice = r.ts.server.join("Alice");
        r.run(alice);
        // The run is looked up once; usable reads its clock, and the tempo command moves that
        // clock.
        RaidRun run = r.raid.runOf(alice.getUniqueId());
        RaidArea.Door timed = door(r, alice, "timed");
        r.rightClick(alice, timed.at.getBlock());
        assertTrue(saw(alice, "This door opens at minute 20: 20 more minutes."));
        // At minute 19.99 the door is still shut, and the wait of 0.01 minutes is shown rounded up
        // to 1.
        command(r, "bckr raid tempo Alice 19.99");
        assertFalse(r.raid.usable(timed, run, false));
        r.rightClick(alice, timed.at.getBlock());
        assertTrue(saw(alice, "This door opens at minute 20: 1 more minutes."));
        // At exactly minute 20 the door is usable, so the opening minute is included.
        command(r, "bckr raid tempo Alice 20");
        assertTrue(r.raid.usable(timed, run, false));
        r.rightClick(alice, timed.at.getBlock());
        // Clicking a usable timed door does not open it at once; the door becomes her channel.
        assertSame(timed, r.raider(alice).channel);

        RaidArea.Door keyed = door(r, alice, "key");
        // Being moved to the keyed door takes her away from the timed one, and 20 ticks later her
        // channel is cleared.
        r.ts.server.tick(20);
        assertNull(r.raider(alice).channel, "walking away stops the channel");
        r.rightClick(alice, keyed.at.getBlock());
        assertTrue(saw(alice, "This door needs a key."));
        // Once she has the chiave, the click channels the keyed door, and after 11 seconds it lets
        // her out.
        command(r, "bckr raid dai Alice chiave");
        r.rightClick(alice, keyed.at.getBlock());
        r.ts.server.tick(20 * 11);
        assertTrue(saw(alice, "The key turns in the lock."));
        // The last event Raids recorded is the leave with outcome extracted, so opening the keyed
        // door ends her run.
        assertEquals("leave Alice extracted", r.events.get(r.events.size() - 1));
        // The server belongs to Raids, so the test has to close it here.
        r.ts.close();
    }

    @Test
    void tntWaitsItsCooldownPerPlayerAndNeverStacks() throws Exception {
        // The cooldown is cut from 8 seconds to 1, so the test waits only one second.
        Raids r = new Raids(dir, "cooldown_seconds: 8", "cooldown_seconds: 1");
        CraftPlayer alice = r.ts.server.join("Alice");
        CraftPlayer bob = r.ts.server.join("Bob");
        r.run(alice, bob);
        // Skip counts of 0, 2 and 4 give free spots around Alice that are apart from one another.
        Block first = Raids.free(alice, 0);
        assertTrue(r.place(alice, first, Material.TNT));
        // TNT on top of TNT is refused, even when the TNT below was placed by another player.
        assertFalse(r.place(bob, first.getRelative(BlockFace.UP), Material.TNT));
        assertTrue(saw(bob, "TNT cannot go on TNT."));
        Block second = Raids.free(alice, 2);
        // A second TNT inside her own cooldown is refused, and the message tells her the seconds
        // left.
        assertFalse(r.place(alice, second, Material.TNT));
        assertTrue(saw(alice, "Wait 1s before the next TNT."));
        assertTrue(r.place(bob, Raids.free(alice, 4), Material.TNT), "the cooldown is each player's own");
        Thread.sleep(1000); // the cooldown runs on the wall clock
        assertTrue(r.place(alice, second, Material.TNT));
        r.ts.close();
    }

    /**
     * The contents component holds the given stacks, and a bundle can be passed in to nest one
     * bundle inside another.
     */
    private static ItemStack bundle(ItemStack... inside) {
        ItemStack b = new ItemStack(Material.BUNDLE);
        b.setData(DataComponentTypes.BUNDLE_CONTENTS, BundleContents.bundleContents(List.of(inside)));
        return b;
    }

    /**
     * nextDouble always returns next, which pins the chance that RaidRules.lost draws.
     */
    private static Random fixed(double next) {
        return new Random() {
            @Override
            public double nextDouble() {
                return next;
            }
        };
    }

    /** Stands the player before a door of the kind, as the staff command does. */
    private static RaidArea.Door door(Raids r, CraftPlayer p, String kind) {
        command(r, "bckr raid porta " + p.getName() + " " + kind);
        // The door is the one whose front lies within one block of where the command put her; get
        // throws if there is none.
        return r.raid.runOf(p.getUniqueId()).area.doors.stream()
                .filter(d -> d.front().distance(p.getLocation()) < 1).findFirst().get();
    }

    /**
     * Commands run as the console sender, so they work with the console's rights rather than
     * Alice's.
     */
    private static void command(Raids r, String line) {
        r.ts.server.dispatchCommand(r.ts.server.getConsoleSender(), line);
    }
}
