/*
 * Plays the raid features through the Raids helper. Each test builds a fresh helper, which holds
 * the server, the entry portal, the raid and the recorded start and leave events. The tests cover
 * portal entry with item and listener refusals, the lobby queue and its rebuilt frame, a party's
 * arrival, door extraction, an insured death with its stats line, the rules on placing, commands
 * and teleports, mob waves and the thief, and the staff status command. stop closes r's server, so
 * each test must assign r first.
 */
package com.f66.backrooms.raid;

import static com.f66.backrooms.raid.Raids.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.api.event.BackroomsRaidEnterEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Mob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The raid's jobs, played as a player would: portal, queue, doors, death, rules, mobs, staff. */
class RaidJobsTest {

    @TempDir
    File dir;
    Raids r;

    @AfterEach
    void stop() {
        r.ts.close();
    }

    @Test
    void portalTakesPlayersToTheLobbyUnlessTheyCarryBannedItemsOrAreRefused() {
        r = new Raids(dir);
        // Before any player arrives, the block at 12, -57, 20 inside the frame must already be
        // portal.
        assertEquals(Material.NETHER_PORTAL, r.portal.getWorld().getBlockAt(12, -57, 20).getType(), "the frame filled");
        // The listener cancels entry only for the player named Carl and gives a reason, which is
        // expected in his chat.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void refuse(BackroomsRaidEnterEvent e) {
                if (e.getPlayer().getName().equals("Carl")) {
                    e.setCancelled(true);
                    e.setReason(Component.text("Closed for cleaning"));
                }
            }
        }, r.ts.plugin);
        CraftPlayer bob = r.ts.server.join("Bob");
        // A red shulker box bars entry: the player stays in world and is told the item's name.
        bob.getInventory().addItem(new ItemStack(Material.RED_SHULKER_BOX));
        r.portalAt(bob, r.portal);
        assertEquals("world", bob.getWorld().getName());
        assertTrue(saw(bob, "These cannot come into the raid: red_shulker_box"));
        CraftPlayer carl = r.ts.server.join("Carl");
        r.portalAt(carl, r.portal);
        assertEquals("world", carl.getWorld().getName());
        assertTrue(saw(carl, "chat: Closed for cleaning"));

        CraftPlayer alice = r.ts.server.join("Alice");
        r.portalAt(alice, r.portal);
        assertEquals(RaidLobby.WORLD, alice.getWorld().getName());
        assertEquals(GameMode.ADVENTURE, alice.getGameMode());
        assertTrue(saw(alice, "The raid's waiting room."));
        // The east lane of a corridor, by its wall, is in the corridor's queue.
        alice.teleport(new Location(alice.getWorld(), 1.75, 65, -12.5));
        // After 40 ticks in the lane, the player must have been told they joined a raid.
        r.ts.server.tick(40);
        assertTrue(saw(alice, "You joined the raid on"));
        // A broken frame comes back with its portal when the lobby loads again.
        for (int y = 64; y <= 68; y++) {
            alice.getWorld().getBlockAt(-12, y, -2).setType(Material.AIR);
            alice.getWorld().getBlockAt(-12, y, 0).setType(Material.AIR);
        }
        assertTrue(r.raid.lobby().load());
        assertEquals(Material.NETHER_PORTAL, alice.getWorld().getBlockAt(-12, 66, 0).getType());
        // The lobby's own portal leads back to where she came in, in her own game mode.
        r.portalAt(alice, new Location(alice.getWorld(), -11.5, 65, 0.5));
        assertEquals("world", alice.getWorld().getName());
        // The player must return within 3 blocks of the entry portal and be in survival again.
        assertTrue(alice.getLocation().distance(r.portal) < 3);
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
    }

    @Test
    void aReadyPartyLandsInARaidAreaWithKitChestClockAndTitle() {
        r = new Raids(dir);
        CraftPlayer alice = r.ts.server.join("Alice");
        CraftPlayer bob = r.ts.server.join("Bob");
        r.run(alice, bob);
        for (CraftPlayer p : List.of(alice, bob)) {
            assertEquals("bkrms_raid_1", p.getWorld().getName());
            assertEquals(GameMode.SURVIVAL, p.getGameMode());
            assertTrue(r.raid.inRaid(p));
            RaidRun run = r.raid.runOf(p.getUniqueId());
            assertTrue(run.kits.containsValue(p.getUniqueId()), "a kit chest of their own");
            // The bar's name is turned into legacy text and its section-sign colour codes are
            // stripped, leaving plain text that must contain Time left 34:.
            String clock = LegacyComponentSerializer.legacySection().serialize(r.raider(p).bar.name()).replaceAll("§.", "");
            assertTrue(clock.contains("Time left 34:"), clock);
            assertTrue(saw(p, "title: The raid begins"));
        }
        // One start event per player, in join order, both for raid_1.
        assertEquals(List.of("start Alice raid_1", "start Bob raid_1"), r.events);
    }

    @Test
    void channellingAnOpenDoorExtractsBackToThePortal() {
        r = new Raids(dir);
        CraftPlayer alice = r.ts.server.join("Alice");
        r.run(alice);
        // After the console porta command with open, the test takes the first OPEN door whose
        // front is within a block of the player; get fails the test if there is none.
        r.ts.server.dispatchCommand(r.ts.server.getConsoleSender(), "bckr raid porta Alice open");
        RaidArea.Door door = r.raid.runOf(alice.getUniqueId()).area.doors.stream()
                .filter(d -> d.kind == RaidArea.Kind.OPEN && d.front().distance(alice.getLocation()) < 1).findFirst().get();
        r.rightClick(alice, door.at.getBlock());
        assertTrue(saw(alice, "Stay within reach of the door for 10 seconds."));
        // 220 ticks are 11 seconds, one more than the 10 seconds of channelling asked for.
        r.ts.server.tick(20 * 11);
        assertEquals("world", alice.getWorld().getName());
        assertTrue(alice.getLocation().distance(r.portal) < 3, "back at the portal");
        assertTrue(saw(alice, "title: Extracted"));
        assertEquals("leave Alice extracted", r.events.get(r.events.size() - 1));
    }

    @Test
    void anInsuredDeathGivesBackTheSafeSlotAndTheInsuredShareAndWritesTheStats() throws Exception {
        r = new Raids(dir);
        CraftPlayer alice = r.ts.server.join("Alice");
        alice.getInventory().setItem(8, new ItemStack(Material.DIAMOND_SWORD));
        alice.getInventory().setItem(0, new ItemStack(Material.COOKED_BEEF, 20));
        // The console dai command with sigillo comes before the player enters through the portal,
        // then assicura si is sent; insured must be true once run has started the raid.
        r.ts.server.dispatchCommand(r.ts.server.getConsoleSender(), "bckr raid dai Alice sigillo");
        r.portalAt(alice, r.portal);
        r.ts.server.playerCommand(alice, "bckr assicura si");
        r.run(alice);
        assertTrue(r.raider(alice).insured);
        r.ts.server.dispatchCommand(r.ts.server.getConsoleSender(), "bckr raid uccidi Alice");
        r.ts.server.tick(40);
        assertEquals("world", alice.getWorld().getName());
        assertEquals(1, count(alice, Material.DIAMOND_SWORD), "the safe slot");
        // 25% of 20 is 5, so 15 steaks come back.
        assertEquals(15, count(alice, Material.COOKED_BEEF), "25% of the 20 steaks go to the deductible");
        assertTrue(saw(alice, "items came back with you"));
        // The server is closed before reading, and the second line of the stats file must show
        // raid_1, group, the player, dead, a 0.x value and yes.
        r.ts.close();
        List<String> csv = Files.readAllLines(new File(r.ts.plugin.getDataFolder(), "raid-stats.csv").toPath());
        assertTrue(csv.get(1).matches(".*;1;raid_1;group;Alice;dead;0\\.\\d;yes;"), csv.toString());
    }

    @Test
    void aRunAllowsOnlyTorchesAndTntAndKeepsCommandsAndTeleportsIn() {
        r = new Raids(dir);
        CraftPlayer alice = r.ts.server.join("Alice");
        r.run(alice);
        Block spot = Raids.free(alice, 0);
        // Stone is refused and TNT is accepted. A second TNT on another free spot is refused while
        // the cooldown runs, with 8 seconds shown on the action bar.
        assertFalse(r.place(alice, spot, Material.STONE));
        assertTrue(r.place(alice, spot, Material.TNT));
        assertFalse(r.place(alice, Raids.free(alice, 1), Material.TNT), "within the TNT cooldown");
        assertTrue(saw(alice, "actionbar: Wait 8s"));
        // A tp command and a COMMAND-cause teleport are both refused, and the player stays in
        // bkrms_raid_1.
        r.ts.server.playerCommand(alice, "tp Alice 0 -60 0");
        assertTrue(saw(alice, "That command is not allowed during a raid."));
        assertFalse(alice.teleport(new Location(Bukkit.getWorld("world"), 0.5, -60, 0.5),
                PlayerTeleportEvent.TeleportCause.COMMAND));
        assertEquals("bkrms_raid_1", alice.getWorld().getName());
        assertTrue(saw(alice, "Nobody teleports in or out of a raid."));
        // bckr stato is still allowed during the raid and reports it.
        r.ts.server.playerCommand(alice, "bckr stato");
        assertTrue(saw(alice, "Raid: Level 1 (group)"), "a whitelisted player subcommand");
    }

    @Test
    void mobWavesHuntTheRaiderAndTheThiefTakesTheTorches() {
        r = new Raids(dir);
        CraftPlayer alice = r.ts.server.join("Alice");
        r.run(alice);
        r.ts.server.dispatchCommand(r.ts.server.getConsoleSender(), "bckr raid tempo Alice 3");
        List<Mob> mobs = r.raider(alice).mobs;
        // After the console tempo command, up to 90 seconds are ticked, one at a time, until the
        // raider's mob list fills.
        for (int s = 0; s < 90 && mobs.isEmpty(); s++) {
            r.ts.server.tick(20);
        }
        assertFalse(mobs.isEmpty(), "a wave within the first 4 minutes");
        assertTrue(mobs.stream().allMatch(m -> m.getTarget() == alice));
        // The wave's mobs are removed before the thief part begins.
        mobs.forEach(Mob::remove);

        // An open hall around the spawn, so that the thief walks straight to the torches.
        Location c = alice.getLocation();
        // Clears a 61 by 61 area, five blocks high, from the player's feet up.
        for (int x = -30; x <= 30; x++) {
            for (int z = -30; z <= 30; z++) {
                for (int y = 0; y <= 4; y++) {
                    c.getWorld().getBlockAt(c.getBlockX() + x, c.getBlockY() + y, c.getBlockZ() + z).setType(Material.AIR);
                }
            }
        }
        List<Block> torches = new ArrayList<>();
        // Three torches at x -2, 0 and 2, two blocks along +z, each placed under the raid's rules.
        for (int i = -1; i <= 1; i++) {
            Block b = c.getWorld().getBlockAt(c.getBlockX() + 2 * i, c.getBlockY(), c.getBlockZ() + 2);
            assertTrue(r.place(alice, b, Material.TORCH));
            torches.add(b);
        }
        // The player moves to a free cell 45 blocks along x, searched with radius 8.
        alice.teleport(com.f66.backrooms.level.SpawnFinder.nearestFree(c.getWorld(), c.getBlockX() + 45, c.getBlockY(),
                c.getBlockZ(), 8));
        r.ts.server.dispatchCommand(r.ts.server.getConsoleSender(), "bckr raid ladro Alice");
        assertNotNull(r.raid.runOf(alice.getUniqueId()).thief.body);
        // Up to 60 seconds, stopping once no torch is left.
        for (int s = 0; s < 60 && torches.stream().anyMatch(b -> b.getType() == Material.TORCH); s++) {
            r.ts.server.tick(20);
        }
        assertTrue(torches.stream().allMatch(b -> b.getType().isAir()), "the thief took them");
    }

    @Test
    void staffSeeTheRaidsAndOthersGetNothing() {
        r = new Raids(dir);
        CraftPlayer alice = r.ts.server.join("Alice");
        r.run(alice);
        CraftPlayer sam = r.ts.server.join("Sam");
        sam.setOp(true);
        CraftPlayer bob = r.ts.server.join("Bob");
        r.ts.server.playerCommand(sam, "bckr raid stato");
        // Staff see the open raids, the raid_1 line and the player as inside. A non-op gets no
        // message at all, shown by the unchanged size of seen.
        assertTrue(saw(sam, "raid on, open [raid_0, raid_1, raid_2]"));
        assertTrue(saw(sam, "raid_1 group 0:0"));
        assertTrue(saw(sam, "Alice=inside"));
        int before = bob.seen().size();
        r.ts.server.playerCommand(bob, "bckr raid stato");
        assertEquals(before, bob.seen().size());
    }

    /**
     * Adds up the amounts of every stack of the given material across the whole inventory,
     * skipping empty slots.
     */
    private static int count(CraftPlayer p, Material m) {
        int n = 0;
        for (ItemStack s : p.getInventory().getContents()) {
            n += s != null && s.getType() == m ? s.getAmount() : 0;
        }
        return n;
    }
}
