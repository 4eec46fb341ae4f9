/*
 * Tests that start the plugin on a test server over a temporary folder and check the files and
 * texts it leaves. Each test writes its config or language file into the data folder before a
 * server starts, and reads the results only after close, so a later start in the same test sees
 * what the earlier one wrote.
 */
package com.f66.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f66.backrooms.lang.Lang;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackroomsPluginTest {

    @TempDir
    File dir;

    @Test
    void startsWritesItsFilesAndStops() {
        TestServer t = new TestServer(dir);
        assertTrue(t.plugin.isEnabled());
        assertTrue(new File(t.plugin.getDataFolder(), "config.yml").isFile());
        assertTrue(new File(t.plugin.getDataFolder(), "lang/en.yml").isFile());
        t.close();
        assertFalse(t.plugin.isEnabled());
    }

    @Test
    void upgradesAnOldConfigKeepingWhatTheAdminChanged() throws Exception {
        // Written before the server exists, so the plugin loads a version 5 config on start.
        Files.writeString(new File(TestServer.data(dir), "config.yml").toPath(), String.join("\n",
                "config_version: 5",
                "director:",
                "  tense_after_seconds: 480",
                "  calm_seconds_min: 300",
                "signs:",
                "  text_glowing: false", ""));
        new TestServer(dir).close();
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new File(TestServer.data(dir), "config.yml"));
        // After one start and close the version reads 17, tense_after_seconds drops from 480 to
        // 240 and text_glowing turns true, while calm_seconds_min keeps 300; regenerate_on_upgrade
        // reads false although the lookup default is true, so the key was written.
        assertEquals(17, cfg.getInt("config_version"));
        assertEquals(240, cfg.getInt("director.tense_after_seconds"));
        assertTrue(cfg.getBoolean("signs.text_glowing"));
        assertEquals(300, cfg.getInt("director.calm_seconds_min"));
        assertFalse(cfg.getBoolean("worlds.regenerate_on_upgrade", true), "a new key comes from the jar's config.yml");
    }

    @Test
    void textsFallBackToEnglishAndTheEditedFileWins() throws Exception {
        File data = TestServer.data(dir);
        Files.writeString(new File(data, "config.yml").toPath(), "config_version: 17\nlanguage: it\n");
        new File(data, "lang").mkdirs();
        Files.writeString(new File(data, "lang/en.yml").toPath(),
                "advancement:\n  disc11:\n    title: \"Try /backrooms help\"\n");
        new TestServer(dir).close();
        // With language it and no Italian file, the title is the jar's English text, not the
        // edited en.yml.
        assertEquals("Disc 11", Lang.t("advancement.disc11.title"), "no Italian file: the English texts");
        // The start rewrites the admin's /backrooms in lang/en.yml to /bckr.
        assertTrue(Files.readString(new File(data, "lang/en.yml").toPath()).contains("Try /bckr help"));
        Files.writeString(new File(data, "config.yml").toPath(), "config_version: 17\nlanguage: en\n");
        new TestServer(dir).close();
        assertEquals("Try /bckr help", Lang.t("advancement.disc11.title"), "the edited file wins over the jar");
        assertEquals("Noclip out of reality.", Lang.t("advancement.root.description"), "the jar's text where the file has none");
    }
}
