/*
 * Exercises the API object that getApi returns, as another plug-in would use it. Each test runs on
 * a fresh server in its own temporary folder with one joined player, which the setup and teardown
 * methods create and close around every test. Because of that, hunts, player records and world
 * contents never carry from one test into the next. The assertions read both the API's answers and
 * the plug-in's own managers, checking that the API reports what those modules actually hold.
 */
package com.f66.backrooms.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;
import com.f66.backrooms.item.Torch;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The API as a level plug-in reaches it, through {@code getApi()} on the plug-in. */
class ApiImplTest {

    @TempDir
    File dir;
    TestServer ts;
    BackroomsApi api;
    CraftPlayer alice;

    @BeforeEach
    void start() {
        ts = new TestServer(dir);
        api = ts.plugin.getApi();
        alice = ts.server.join("Alice");
    }

    @AfterEach
    void stop() {
        ts.close();
    }

    @Test
    void theExampleCallsAnswerFromTheModules() {
        assertTrue(api.noclip(alice));
        // Twenty ticks let the noclip move finish before the level and escalation are read.
        // Escalation is 0 because the player has only just arrived.
        ts.server.tick(20);
        assertEquals("level_0", api.levelOf(alice.getWorld()));
        assertEquals(0, api.escalation(alice));
        assertTrue(Torch.isTorch(api.kitFor("level_0").get(0)));
        assertTrue(api.activeExits(alice).contains("desk_books->level_1"));
        assertTrue(api.threat(alice, "ombra"));
        assertTrue(ts.plugin.getOmbra().active(alice));
        // A second ombra threat is refused while the first hunt is still active, so threat returns
        // false and no duplicate hunt starts.
        assertFalse(api.threat(alice, "ombra"), "the first hunt still runs");
        assertTrue(api.hunted(alice));
        api.leave(alice);
        assertFalse(api.hunted(alice));
        // leave ends the hunt and also drops the player's state record, so the manager returns
        // null afterwards.
        assertNull(ts.plugin.getPlayerStateManager().get(alice));
    }

    @Test
    void unknownLevelsAndTheLobbyAreNoRaidAndTheSmilerThreatensWithoutHunting() {
        api.enter(alice, "level_99", alice.getLocation());
        // An unknown level id is ignored rather than failing, and the player is left with no state
        // record.
        assertNull(ts.plugin.getPlayerStateManager().get(alice), "an unknown level is not entered");

        assertTrue(api.isRaidWorld(Bukkit.getWorld("bkrms_raid_0")));
        assertFalse(api.isRaidWorld(Bukkit.getWorld("bkrms_raid_lobby")), "the lobby is no raid level");
        assertFalse(api.isRaidWorld(Bukkit.getWorld("bkrms_0")));
        assertFalse(api.isRaidWorld(null));

        // Level 2 is dark enough for the Smiler; it needs a free stretch ahead, so look around.
        boolean smiles = false;
        // Up to 10 re-entries of level 2 are tried, each checked at 8 yaws 45 degrees apart. That
        // gives the Smiler up to 80 chances to find a free stretch ahead, and both loops stop at
        // the first success.
        for (int tries = 0; tries < 10 && !smiles; tries++) {
            api.moveTo(alice, "level_2");
            ts.server.tick(5);
            for (int yaw = 0; yaw < 360 && !smiles; yaw += 45) {
                alice.setRotation(yaw, 0);
                smiles = api.threat(alice, "smiler");
            }
        }
        assertTrue(smiles);
        assertTrue(api.threatened(alice));
        assertFalse(api.hunted(alice), "the Smiler threatens but does not hunt");
        // While one threat is active a different threat is refused, even one that hunts.
        assertFalse(api.threat(alice, "ombra"), "no second threat while threatened");
        assertFalse(api.threat(alice, "nobody"));
    }
}
