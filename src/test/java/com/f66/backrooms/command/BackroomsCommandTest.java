/*
 * Drives the bckr command from the console and as typed player commands, then checks each
 * sub-command's effect on the target player or the world. Most tests call start, which makes the
 * server and moves the first player into a level, so stop has to allow for a server that was never
 * made. The answers helper cuts the player's seen log down to just the lines one command produced,
 * so tests can compare exact replies. The console runs commands with no op check, while op gives a
 * joined player the staff rights.
 */
package com.f66.backrooms.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;
import com.f66.backrooms.item.Torch;
import com.f66.backrooms.mind.Visor;
import com.f66.backrooms.world.BlockLedger;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackroomsCommandTest {

    @TempDir
    File dir;
    TestServer ts;
    CraftPlayer alice;

    /** Starts the server and puts Alice into the level, one tick past her arrival. */
    private void start(String level) {
        ts = new TestServer(dir);
        alice = ts.server.join("Alice");
        ts.plugin.getApi().moveTo(alice, level);
        ts.server.tick();
    }

    @AfterEach
    void stop() {
        // Guards against a test that failed before start created the server.
        if (ts != null) ts.close();
    }

    private void console(String line) {
        ts.server.dispatchCommand(ts.server.getConsoleSender(), line);
    }

    private CraftPlayer op(String name) {
        CraftPlayer p = ts.server.join(name);
        p.setOp(true);
        return p;
    }

    private static long count(CraftPlayer p, String prefix) {
        return p.seen().stream().filter(s -> s.startsWith(prefix)).count();
    }

    @Test
    void fxStaticaPutsStaticOnTheVisor() {
        start("level_0");
        assertFalse(Visor.isVisor(alice.getInventory().getHelmet()));
        console("bckr fx statica Alice");
        assertTrue(Visor.isVisor(alice.getInventory().getHelmet()));
        // The visor's stored string begins with the effect name, which is how static is told apart
        // from the visor's other states.
        assertTrue(alice.getInventory().getHelmet().getPersistentDataContainer()
                .get(Visor.KEY, PersistentDataType.STRING).startsWith("statica"));
    }

    @Test
    void fxSegugioStartsAHoundHuntInLevel1() {
        start("level_1");
        assertFalse(ts.plugin.getSegugio().active(alice));
        console("bckr fx segugio Alice");
        assertTrue(ts.plugin.getSegugio().active(alice));
    }

    @Test
    void pauseStopsHerCardsAndStatusSaysSoUntilResume() throws Exception {
        // The config is written before startup. Setting wait_short to the range [1, 1] means draws
        // would surely happen within 100 ticks, so zero draws can only come from the pause.
        Files.writeString(new File(TestServer.data(dir), "config.yml").toPath(),
                "config_version: 17\ndirector:\n  wait_short: [1, 1]\n");
        start("level_0");
        CraftPlayer bob = op("Bob");
        ts.server.playerCommand(bob, "bckr director tense Alice");
        ts.server.playerCommand(bob, "bckr director pause Alice");
        ts.server.tick(100);
        // While paused, no draw reaches the diary in 100 ticks, counting both played cards and "no
        // card found" entries.
        assertEquals(0, draws());
        // The status line carries "(paused)" only while the Director is paused. After resume the
        // line reads exactly "Director: tense".
        assertTrue(answers(bob, "bckr status Alice").contains("chat: Director: tense (paused)"));

        ts.server.playerCommand(bob, "bckr director resume Alice");
        ts.server.tick(100);
        assertTrue(draws() > 0);
        assertTrue(answers(bob, "bckr status Alice").contains("chat: Director: tense"));
    }

    /** The Director's draws in Alice's diary: a card played, or none found a place. */
    private long draws() {
        return ts.plugin.getDirector().diary(alice).stream()
                .filter(l -> l.contains(" card ") || l.contains("no card found")).count();
    }

    @Test
    void scareKnockKnocksThreeTimesNearHer() {
        start("level_0");
        console("bckr scare knock Alice");
        ts.server.tick(25);
        // The knock card plays three wood-hit sounds within 25 ticks.
        assertEquals(3, count(alice, "sound: block.wood.hit"));
    }

    @Test
    void fxArmadioBuildsALedgeredClosetSheCanHideIn() {
        start("level_0");
        console("bckr fx armadio Alice");
        Block feet = alice.getLocation().getBlock();
        Block cell = null;
        // Scans the 5 by 5 square at foot level around the player for a cell whose block below is
        // the hiding marker and is recorded in the block ledger. If more than one matches, the
        // last one wins.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                Block b = feet.getRelative(dx, 0, dz);
                Block under = b.getRelative(0, -1, 0);
                if (under.getType() == ts.plugin.getHiding().marker() && BlockLedger.has(under)) cell = b;
            }
        }
        assertNotNull(cell, "a new closet cell over a ledgered marker");
        assertTrue(BlockLedger.has(cell));
        // Standing at the cell's centre is what lets closetDoor find the closet.
        alice.teleport(cell.getLocation().add(0.5, 0, 0.5));
        assertNotNull(ts.plugin.getHiding().closetDoor(alice));
    }

    @Test
    void fxTorciaGivesATorch() {
        start("level_0");
        long before = torches();
        console("bckr fx torcia Alice");
        assertEquals(before + 1, torches());
    }

    private long torches() {
        // Counts the stacks that carry an integer torch charge; each stack counts once, whatever
        // its amount.
        return Arrays.stream(alice.getInventory().getContents())
                .filter(i -> i != null && !i.isEmpty()
                        && i.getPersistentDataContainer().has(Torch.CHARGE, PersistentDataType.INTEGER))
                .count();
    }

    @Test
    void aMissingPlayerIsAnsweredAndWhoIsNotStaffGetsNoEffect() {
        start("level_0");
        CraftPlayer bob = op("Bob");
        // A missing target gets exactly one reply line.
        assertEquals(List.of("chat: Player Nobody is not online."), answers(bob, "bckr fx ombra Nobody"));

        // The chat count is taken before the non-op tries. It stays unchanged, which shows a
        // non-op gets no reply at all, not even the missing-player line.
        long chats = count(alice, "chat: ");
        ts.server.playerCommand(alice, "bckr fx statica Alice");
        ts.server.playerCommand(alice, "bckr fx ombra Nobody");
        assertFalse(Visor.isVisor(alice.getInventory().getHelmet()));
        assertEquals(chats, count(alice, "chat: "));
    }

    @Test
    void unknownEffectsCardsAndSubCommandsAreAnswered() {
        start("level_0");
        CraftPlayer bob = op("Bob");
        assertEquals(List.of("chat: Unknown effect: nothing"), answers(bob, "bckr fx nothing Alice"));
        assertEquals(List.of("chat: No card nocard in the deck."), answers(bob, "bckr scare nocard Alice"));
        List<String> usage = answers(bob, "bckr");
        assertTrue(usage.get(0).startsWith("chat: Usage: /bckr director"));
        // An unknown sub-command gets the same usage lines as a bare bckr.
        assertEquals(usage, answers(bob, "bckr what Alice"));
    }

    @Test
    void timersListsTheVoicesWithTheirFiguresAndResetEmptiesThem() {
        start("level_0");
        CraftPlayer bob = op("Bob");
        // A minute of ticks lets the director voice record at least one timing.
        ts.server.tick(20 * 60);
        List<String> rows = answers(bob, "bckr timers");
        assertEquals("chat: Timers (voice: average ms, max ms, count):", rows.get(0));
        // The regex's count part starts with 1-9, so the count must be at least 1.
        assertTrue(rows.stream().anyMatch(r -> r.matches("chat: director: [0-9.]+ avg, [0-9.]+ max, [1-9][0-9]*")), rows.toString());
        assertTrue(rows.stream().anyMatch(r -> r.startsWith("chat: entities: ")), rows.toString());
        assertEquals(List.of("chat: Timers reset."), answers(bob, "bckr timers reset"));
        // After reset, only the header line remains.
        assertEquals(rows.subList(0, 1), answers(bob, "bckr timers"));
    }

    /** What the player is shown in answer to a command they type. */
    private List<String> answers(CraftPlayer p, String command) {
        // The log size is taken before the command so that the sublist holds only what this
        // command added.
        int before = p.seen().size();
        ts.server.playerCommand(p, command);
        List<String> seen = p.seen();
        return seen.subList(before, seen.size());
    }
}
