/*
 * Checks that chat notices sent while a player is in a level are held back, then released after a
 * delay. On release the chat is first blanked with empty lines and the held messages are shown
 * after them. Leaving the Backrooms releases the queue at once and without a clear, and messages
 * sent outside go straight through. Blank lines are counted as seen-log entries exactly equal to
 * "chat: ".
 */
package com.f66.backrooms.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;
import java.util.List;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoticesTest {

    @TempDir
    File dir;

    private static long blanks(CraftPlayer p) {
        return p.seen().stream().filter("chat: "::equals).count();
    }

    @Test
    void afterEnteringMessagesWaitThenTheChatIsClearedAndTheyAreShown() {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.server.join("Alice");
            ts.plugin.getTransitionManager().moveTo(alice, "level_0");
            ts.server.tick(20);
            Notices.say(alice, "a hint");
            // This is 20 + 560 ticks after the move: the hint is still held and no clear has
            // happened yet.
            ts.server.tick(20 * 28);
            assertFalse(alice.seen().contains("chat: a hint"));
            assertEquals(0, blanks(alice));
            ts.server.tick(40);
            List<String> seen = alice.seen();
            // Forty more ticks pass the release point, so the chat is cleared with 100 blank lines
            // and only then is the hint shown.
            assertEquals(100, blanks(alice));
            assertTrue(seen.indexOf("chat: a hint") > seen.lastIndexOf("chat: "), "shown on a cleared chat");
            Notices.say(alice, "another");   // within coalesce_ticks of the clear: no second clear
            assertEquals(100, blanks(alice));
            assertTrue(alice.seen().contains("chat: another"));
        }
    }

    @Test
    void leavingTheBackroomsReleasesTheQueueAndOutsideMessagesGoStraightOut() {
        try (TestServer ts = new TestServer(dir)) {
            CraftPlayer alice = ts.server.join("Alice");
            ts.plugin.getTransitionManager().moveTo(alice, "level_0");
            Notices.say(alice, "queued");
            assertFalse(alice.seen().contains("chat: queued"));
            // Teleporting to the first world's spawn leaves the Backrooms, which flushes the
            // queued message without any blank lines.
            alice.teleport(ts.server.getWorlds().get(0).getSpawnLocation());
            assertTrue(alice.seen().contains("chat: queued"));
            Notices.say(alice, "outside");
            assertTrue(alice.seen().contains("chat: outside"));
            assertEquals(0, blanks(alice));
        }
    }
}
