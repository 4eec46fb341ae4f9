/*
 * Unit tests for ConfigUpgrade.upgrade on configurations parsed from strings, with no server. The
 * first argument is changed in place, the second is the jar's config or null, and the result is
 * true only when something was changed.
 */
package com.f66.backrooms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigUpgradeTest {

    private static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.loadFromString(text);
        return cfg;
    }

    @Test
    void loot16RewritesTablesDropsLightAndTheRentedTorch() throws Exception {
        YamlConfiguration cfg = yaml(String.join("\n",
                "config_version: 15",
                "raid:",
                "  loot:",
                "    tables:",
                "      base: ['backrooms:pila 1 4', 'BREAD 1-2 5']",
                "      medium: ['LIGHT 1-2 3']",
                "      rare: ['LIGHT 2-4 6', 'light 9 9']",
                "  rental_kit: [STONE_SWORD, 'backrooms:pila']", ""));
        // Version 15 with a null jar config still upgrades.
        assertTrue(ConfigUpgrade.upgrade(cfg, null));
        // Each LIGHT entry, in either case, disappears; medium and rare each end with a single
        // pila entry, base's pila count rises from 4 to 8, and the rental kit loses its pila.
        assertEquals(List.of("backrooms:pila 1 8", "BREAD 1-2 5"), cfg.getStringList("raid.loot.tables.base"));
        assertEquals(List.of("backrooms:pila 1 6"), cfg.getStringList("raid.loot.tables.medium"));
        assertEquals(List.of("backrooms:pila 1 4"), cfg.getStringList("raid.loot.tables.rare"));
        assertEquals(List.of("STONE_SWORD"), cfg.getStringList("raid.rental_kit"));
    }

    @Test
    void missingSectionsComeFromTheJarWithTheirComments() throws Exception {
        YamlConfiguration jar = yaml("# the resource pack\npack:\n  # where it is\n  url: https://example.invalid/p.zip\n");
        // A version 16 config without a pack section takes it, comments included, from the jar
        // config.
        YamlConfiguration cfg = yaml("config_version: 16\n");
        assertTrue(ConfigUpgrade.upgrade(cfg, jar));
        assertEquals("https://example.invalid/p.zip", cfg.getString("pack.url"));
        assertEquals(List.of("where it is"), cfg.getComments("pack.url"));
        // Reparsing the saved text shows the section comment survives saving.
        assertTrue(yaml(cfg.saveToString()).getComments("pack").contains("the resource pack"));
    }

    @Test
    void aConfigAlreadyAt17IsLeftAlone() throws Exception {
        YamlConfiguration cfg = yaml("config_version: 17\ndirector:\n  tense_after_seconds: 480\n");
        // At 17 nothing is copied, even a section only the jar has, and 480 stays.
        assertFalse(ConfigUpgrade.upgrade(cfg, yaml("pack:\n  url: x\n")));
        assertEquals(480, cfg.getInt("director.tense_after_seconds"));
        assertFalse(cfg.contains("pack"));
    }
}
