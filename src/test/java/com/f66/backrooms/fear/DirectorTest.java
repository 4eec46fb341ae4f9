/*
 * Checks the Director's scheduling for a player in level 0: pause, hold and silence suppress
 * cards, phases move from CALM to NORMAL to TENSE on configured times or can be forced, and only
 * cards that fit the level and phase are drawn. The enter helper writes the timings and the rarity
 * of each card into the config, reloads the Director and moves Alice into level 0. The results are
 * read from the Director's diary lines. The seconds helper ticks one second at a time and restores
 * her health, so the run keeps going.
 */
package com.f66.backrooms.fear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.TestServer;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectorTest {

    @TempDir
    File dir;
    TestServer ts;
    Director director;
    CraftPlayer alice;

    @BeforeEach
    void start() {
        ts = new TestServer(dir);
        director = ts.plugin.getDirector();
        alice = ts.server.join("Alice");
    }

    @AfterEach
    void stop() {
        ts.close();
    }

    /** Sets the calm, tense and wait seconds (and which cards may be drawn), reloads the Director, enters level_0. */
    private void enter(int calm, int tenseAfter, int medium, int shortWait, String... onlyCards) {
        FileConfiguration cfg = ts.plugin.getConfig();
        cfg.set("director.calm_seconds_min", calm);
        cfg.set("director.calm_seconds_max", calm);
        cfg.set("director.tense_after_seconds", tenseAfter);
        cfg.set("director.wait_medium", List.of(medium, medium));
        cfg.set("director.wait_short", List.of(shortWait, shortWait));
        // With no cards listed, the loop runs over an empty list and leaves every rarity as
        // configured; otherwise, each listed card gets 1.0 and every other card 0.0.
        for (Card c : onlyCards.length == 0 ? List.<Card>of() : director.cards()) {
            cfg.set("director.rarity." + c.id(), List.of(onlyCards).contains(c.id()) ? 1.0 : 0.0);
        }
        director.loadConfig(cfg.getConfigurationSection("director"), cfg.getConfigurationSection("events"),
                cfg.getConfigurationSection("darkness.figure"));
        // She enters after the reload, so the Director starts her on the new timings.
        ts.plugin.getApi().moveTo(alice, "level_0");
    }

    private long noted(String text) {
        // Diary lines end with a space and the text, so suffix matching is enough.
        return director.diary(alice).stream().filter(l -> l.endsWith(" " + text)).count();
    }

    private long cards() {
        return director.diary(alice).stream().filter(l -> l.contains(" card ")).count();
    }

    private void seconds(int n) {
        for (int i = 0; i < n; i++) {
            ts.server.tick(20);
            alice.setHealth(20);   // the level's own creatures do not end the run
        }
    }

    @Test
    void aPlayerInLevel0GetsCardsInTheDiaryButNoneWhilePausedHeldOrSilenced() {
        // Calm 10 s, tense after 600 s, a medium wait of 20 s and a short wait of 10 s, with every
        // card allowed.
        enter(10, 600, 20, 10);
        assertEquals(1, noted("enters level_0"));
        director.pause(alice, true);
        seconds(60);
        assertEquals(0, cards(), director.diary(alice).toString());
        director.pause(alice, false);
        // 60 × 20 ticks is 60 seconds, so after 59 seconds she is still held.
        director.hold(alice, 60 * 20);
        seconds(59);
        assertTrue(director.held(alice));
        director.silence(alice, 60);
        director.silence(alice, 5);   // a shorter silence leaves the longer one
        seconds(50);
        assertTrue(director.silenced(alice));
        assertEquals(0, cards());

        // The release ends the silence along with the hold; within the next minute cards appear.
        director.release(alice);
        assertFalse(director.silenced(alice));
        seconds(60);
        assertTrue(cards() > 0, director.diary(alice).toString());
        director.silence(alice, 20);   // after a release a new silence counts (the Hound's order)
        assertTrue(director.silenced(alice));
    }

    @Test
    void phasesRunCalmNormalTenseAForcedOneHoldsUntilAutoAndTenseDrawsSooner() {
        // Calm 5 s and tense after 20 s. A medium wait of 100 s means no knock during NORMAL,
        // while a short wait of 10 s means the forced TENSE draws within 11 s.
        enter(5, 20, 100, 10, "knock");
        seconds(4);
        assertTrue(director.calm(alice));
        seconds(2);
        assertEquals(Phase.NORMAL, director.phase(alice));
        seconds(10);
        assertEquals(0, noted("card knock"));
        director.force(alice, Phase.TENSE);   // the next card within the short wait
        seconds(11);
        assertEquals(1, noted("card knock"));
        director.force(alice, Phase.CALM);
        seconds(30);
        assertTrue(director.calm(alice));
        // Back to automatic: 4 + 2 + 10 + 11 + 30 = 57 s have passed, beyond the 20 s, so the
        // phase is TENSE.
        director.force(alice, null);
        assertEquals(Phase.TENSE, director.phase(alice));
    }

    @Test
    void onlyCardsThatFitTheLevelAndPhaseAreDrawnAndAnUntakenTicketIsClosed() {
        // ceiling is a raid card, presence waits for TENSE: in level_0 at NORMAL neither fits
        enter(1, 600, 3, 3, "ceiling", "presence");
        // With a 1 s calm and a 3 s wait, several draws fail within 20 s, and each failure is
        // noted with its phase.
        seconds(20);
        assertEquals(0, noted("card ceiling") + noted("card presence"));
        assertTrue(noted("no card found a place (normal)") >= 3);

        director.force(alice, Phase.TENSE);
        seconds(4);
        assertEquals(0, noted("card ceiling"));
        assertEquals(1, noted("card presence"));
        // the presence scare takes no Gaze ticket: the one announced was closed
        assertEquals("?", Gaze.take().what);
    }
}
