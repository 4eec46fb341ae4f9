/*
 * Records the plugin logger's messages with a handler and checks the resource pack flow around the
 * levels. Entering level_0 sends a required pack with a prompt. A decline reported twice through
 * the console is logged once. Teleporting to the first world's spawn removes the pack by
 * LimboPack.ID. An accept after entering level_1 logs that the player has the pack.
 */
package com.f66.backrooms.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ServerConsole;

class LimboPackTest {

    @TempDir
    File dir;

    @Test
    void enteringSendsThePackWithItsPromptLeavingRemovesItAndADeclineIsLoggedOnce() {
        try (TestServer ts = new TestServer(dir)) {
            List<String> log = new ArrayList<>();
            // The handler keeps only message text, in order; flush and close have nothing to do.
            ts.plugin.getLogger().addHandler(new Handler() {
                @Override
                public void publish(LogRecord r) {
                    log.add(r.getMessage());
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
            CraftPlayer alice = ts.server.join("Alice");
            ts.plugin.getTransitionManager().moveTo(alice, "level_0");
            assertTrue(alice.seen().contains("resourcepack: required http://127.0.0.1:8080/backrooms.zip prompt "
                    + "\"The Backrooms need their resource pack: textures, sounds and the camera overlays.\""));
            ServerConsole.line(ts.server, "pack Alice decline");
            // The repeated decline must not add a second log line.
            ServerConsole.line(ts.server, "pack Alice decline");
            assertEquals(1, log.stream().filter(l -> l.equals("backrooms: Alice resource pack: DECLINED")).count());

            alice.teleport(ts.server.getWorlds().get(0).getSpawnLocation());
            assertTrue(alice.seen().contains("resourcepack: removed " + LimboPack.ID));
            ts.plugin.getTransitionManager().moveTo(alice, "level_1");
            ServerConsole.line(ts.server, "pack Alice accept");
            assertTrue(log.contains("backrooms: Alice has the Backrooms pack"));
        }
    }
}
