package com.f66.backrooms;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Upgrades the existing installation's config.yml when the plugin version has
 *  changed its defaults: the default is corrected ONLY where the
 *  administrator has left the old default (if they changed it themselves,
 *  they keep it), and the keys that are missing (new options) get added. */
final class ConfigUpgrade {

    static final int VERSION = 17;

    // before version 16: old default -> new default
    private static final Object[][] CHANGES_16 = {
        {"raid.clue.wall_sign_chance", 0.30, 0.05},
    };
    // raid loot tables: table name, old default line, new line
    private static final String[][] LOOT_16 = {
        {"base", "backrooms:pila 1 4", "backrooms:pila 1 8"},
        {"medium", "LIGHT 1-2 3", "backrooms:pila 1 6"},
        {"rare", "LIGHT 2-4 6", "backrooms:pila 1 4"},
    };

    /** raid loot: the old default lines of LOOT_16 are replaced with their
     *  new ones, any remaining LIGHT line is dropped, and the torch is
     *  removed from the rental kit. */
    private static void loot16(ConfigurationSection cfg) {
        ConfigurationSection tables = cfg.contains("raid.loot.tables", true)
            ? cfg.getConfigurationSection("raid.loot.tables") : null;
        if (tables != null) {
            for (String t : tables.getKeys(false)) {
                if (!tables.isList(t)) continue;              // not a list: untouched
                java.util.List<String> out = new java.util.ArrayList<>();
                for (String line : tables.getStringList(t)) {
                    String repl = line;
                    for (String[] old : LOOT_16) {
                        if (old[0].equals(t) && old[1].equals(line.trim())) repl = old[2];
                    }
                    if (repl.trim().toUpperCase(java.util.Locale.ROOT).startsWith("LIGHT ")) continue;  // LIGHT lines are dropped
                    out.add(repl);
                }
                tables.set(t, out);
            }
        }
        if (cfg.contains("raid.rental_kit", true) && cfg.isList("raid.rental_kit")) {
            java.util.List<String> kit = new java.util.ArrayList<>(cfg.getStringList("raid.rental_kit"));
            kit.removeIf(l -> l.trim().toLowerCase(java.util.Locale.ROOT).startsWith("backrooms:pila"));  // the rental kit no longer includes the torch
            cfg.set("raid.rental_kit", kit);
        }
    }

    /** Keys added inside existing sections: on upgrade, the missing ones are
     *  copied from the bundled defaults (value and comment included). Once
     *  added they are no longer overwritten: from that moment the config is
     *  the administrator's: they can edit or delete them.
     *  Whole new sections are listed in NEW_SECTIONS.
     *  Note for the maintainer: EVERY feature with its own settings must add
     *  here either the keys or the section, otherwise upgraded installations
     *  would miss them. */
    static final List<String> NEW_KEYS = List.of(
        "objectives.key_sound", "objectives.key_pitch",
        "director.rarity",
        "darkness.figure",
        "segugio.zone_start", "segugio.zone_shrink", "segugio.zone_min", "segugio.hear_radius",
        "segugio.threat_radius", "segugio.threat_seconds", "segugio.closet_saves",
        "segugio.closet_check_chance",
        "signs.text_color", "signs.text_bold", "signs.text_glowing",
        "director.level_wait_multiplier", "supplies.levels_excluded", "director.level_max_gap",
        "raid.clue.wall_sign_chance", "raid.hunters.more_after_minutes",
        "raid.tnt", "raid.kit", "raid.kit.dark_seconds", "raid.mobs", "raid.thief",
        "segugio.jump_seconds", "raid.loot.torches", "segugio.catch_above",
        "raid.tnt.on_tnt",
        "backrooms.entity_spawner.check_seconds", "backrooms.entity_spawner.lifetime_seconds",
        "director.group_radius",
        "events.interval_multiplier", "events.calm_allowed",
        "heat.warn_every_seconds",
        "worlds.regenerate_on_upgrade");

    /** The level 0 attackers that attackersFromStart moves to the first minute. */
    private static final List<String> ATTACKERS_0 = List.of(
        "level0_attacker_player", "level0_attacker_shadow");

    /** Before version 8: director rhythm and supplies; if the administrator
     *  uses the old values they get the new ones, if they edited them they
     *  are theirs. */
    private static final Object[][] CHANGES_8 = {
        {"director.calm_seconds_min", 90, 60},
        {"director.calm_seconds_max", 150, 90},
        {"director.wait_short", List.of(30, 60), List.of(20, 40)},
        {"director.wait_medium", List.of(75, 150), List.of(45, 90)},
        {"director.wait_long", List.of(180, 300), List.of(90, 150)},
        // supplies
        {"supplies.distance", List.of(20, 50), List.of(15, 35)},
        {"supplies.weights.pila", 60, 50},
        {"supplies.weights.cioccolato", 13, 25},
        {"supplies.weights.specchio", 7, 5},
    };

    /** Before version 10: director wait ranges. */
    private static final Object[][] CHANGES_10 = {
        {"director.wait_short", List.of(20, 40), List.of(40, 60)},
        {"director.wait_medium", List.of(45, 90), List.of(60, 90)},
        {"director.wait_long", List.of(90, 150), List.of(90, 120)},
    };

    /** Before version 11: the ombra levels are reduced to level 0 where the
     *  old default is still in place; if it was edited it is left alone. */
    private static final Object[][] CHANGES_11 = {
        {"ombra.levels", List.of("level_0", "level_1", "level_2", "level_3"),
            List.of("level_0")},
        {"ombra.sure_levels", List.of("level_0", "level_1"),
            List.of("level_0")},
    };

    /** Before version 15: raid hints come earlier and the director no longer
     *  doubles its waits on the raid levels. */
    private static final Object[][] CHANGES_15 = {
        {"raid.run.hints_after_minutes", 16, 12},
        {"director.level_wait_multiplier.raid_0", 2.0, 1.0},
        {"director.level_wait_multiplier.raid_1", 2.0, 1.0},
        {"director.level_wait_multiplier.raid_2", 2.0, 1.0},
    };

    /** Before version 13: sign text glows by default. */
    private static final Object[][] CHANGES_13 = {
        {"signs.text_glowing", false, true},
    };

    /** Before version 14: the Segugio levels are extended to the raid levels. */
    private static final Object[][] CHANGES_14 = {
        {"segugio.levels", List.of("level_1", "level_2", "level_3", "level_4",
            "level_5", "level_7", "level_37", "level_84", "level_101", "level_64637"),
            List.of("level_1", "level_2", "level_3", "level_4", "level_5", "level_7",
                "level_37", "level_84", "level_101", "level_64637", "raid_0", "raid_1", "raid_2")},
        // heat on raid_2 too
        {"heat.levels", List.of("level_2"), List.of("level_2", "raid_2")},
    };

    /** Before version 9: darkness, sanity, stretch, signs and far lights. */
    private static final Object[][] CHANGES_9 = {
        {"darkness.every_seconds", List.of(300, 900), List.of(60, 120)},
        {"darkness.every_seconds", List.of(120, 300), List.of(60, 120)},
        {"darkness.duration_seconds", List.of(6, 15), List.of(20, 45)},
        {"sanity.dark_per_second", 0.34, 0.6},
        {"stretch.wall_distance", List.of(8, 22), List.of(5, 22)},
        {"signs.distance", List.of(5, 12), List.of(3, 12)},
        {"far_lights.min_lamps", 3, 1},
    };

    /** Before version 6: old default → new default, applied ONLY if the value
     *  in the file is exactly the old default (the administrator's choice
     *  is never overwritten). */
    private static final Object[][] CHANGES_6 = {
        // entity spawn distance
        {"backrooms.entity_spawner.spawn_distance_min", 30, 12},
        {"backrooms.entity_spawner.spawn_distance_max", 60, 25},
        {"director.tense_after_seconds", 480, 240},
    };

    /** Before version 7: dark zones, torch and supplies. */
    private static final Object[][] CHANGES_7 = {
        {"dark_zones.darkness", true, false},
        {"torch.kit_charge", 0.25, 0.5},
        // supplies
        {"supplies.per_visit", List.of(1, 3), List.of(2, 4)},
        {"supplies.distance", List.of(40, 80), List.of(20, 50)},
        {"supplies.weights.pila", 40, 60},
        {"supplies.weights.cioccolato", 20, 13},
        {"supplies.weights.antidolorifici", 15, 10},
        {"supplies.weights.specchio", 10, 7},
        {"supplies.weights.gessetto", 15, 10},
    };

    /** valori PRECEDENTI ai miglioramenti: solo se l'amministratore li ha
     *  lasciati l'upgrade allinea al nuovo default. */
    private static final Object[][] CHANGES = {
        {"backrooms.entity_spawner.max_entities_per_player", 3, 1},
        {"director.calm_seconds_min", 60, 90},
        {"director.calm_seconds_max", 90, 150},
        {"director.wait_short", List.of(15, 30), List.of(30, 60)},
        {"director.wait_medium", List.of(45, 90), List.of(75, 150)},
        {"director.wait_long", List.of(120, 240), List.of(180, 300)},
        {"director.watched_every_seconds", List.of(20, 40), List.of(45, 90)},
    };

    private ConfigUpgrade() {}

    /** Compatibility version without the current defaults (does not add the new keys). */
    static boolean upgrade(ConfigurationSection cfg) { return upgrade(cfg, null); }

    /** @return true if config.yml was modified (the caller will have to save it).
     *  @param jarDefaults the plugin's bundled defaults: if present, the
     *  missing NEW_SECTIONS and NEW_KEYS are filled in from them. */
    static boolean upgrade(ConfigurationSection cfg, YamlConfiguration jarDefaults) {
        int from = cfg.getInt("config_version", 1);
        if (from >= VERSION) return false;
        if (from < 2) {
            for (Object[] change : CHANGES) {
                if (java.util.Objects.equals(cfg.get((String) change[0]), change[1]))
                    cfg.set((String) change[0], change[2]);
            }
        }
        if (from < 6) {
            for (Object[] change : CHANGES_6) {
                if (java.util.Objects.equals(cfg.get((String) change[0]), change[1]))
                    cfg.set((String) change[0], change[2]);
            }
        }
        if (from < 7) {
            for (Object[] change : CHANGES_7) {
                if (java.util.Objects.equals(cfg.get((String) change[0]), change[1]))
                    cfg.set((String) change[0], change[2]);
            }
        }
        if (from < 8) {
            for (Object[] change : CHANGES_8) {
                if (java.util.Objects.equals(cfg.get((String) change[0]), change[1]))
                    cfg.set((String) change[0], change[2]);
            }
        }
        if (from < 9) {
            for (Object[] change : CHANGES_9) {
                if (java.util.Objects.equals(cfg.get((String) change[0]), change[1]))
                    cfg.set((String) change[0], change[2]);
            }
        }
        if (from < 10) {
            for (Object[] change : CHANGES_10) {
                if (java.util.Objects.equals(cfg.get((String) change[0]), change[1]))
                    cfg.set((String) change[0], change[2]);
            }
        }
        if (from < 11) {
            for (Object[] change : CHANGES_11) {
                if (java.util.Objects.equals(cfg.get((String) change[0]), change[1]))
                    cfg.set((String) change[0], change[2]);
            }
        }
        if (from < 13) {
            for (Object[] change : CHANGES_13) {
                if (java.util.Objects.equals(cfg.get((String) change[0]), change[1]))
                    cfg.set((String) change[0], change[2]);
            }
        }
        if (from < 14) {
            for (Object[] change : CHANGES_14) {
                if (java.util.Objects.equals(cfg.get((String) change[0]), change[1]))
                    cfg.set((String) change[0], change[2]);
            }
        }
        if (from < 15) {
            for (Object[] change : CHANGES_15) {
                if (java.util.Objects.equals(cfg.get((String) change[0]), change[1]))
                    cfg.set((String) change[0], change[2]);
            }
        }
        if (from < 16) {
            for (Object[] change : CHANGES_16) {
                if (java.util.Objects.equals(cfg.get((String) change[0]), change[1]))
                    cfg.set((String) change[0], change[2]);
            }
            loot16(cfg);
        }

        // copy the missing sections and keys from the bundled defaults
        // (comments included: they are part of the documentation).
        if (jarDefaults != null) {
            for (String section : NEW_SECTIONS) {
                if (!cfg.contains(section, true) && jarDefaults.isConfigurationSection(section)) {
                    copy(jarDefaults, cfg, section);
                    if (cfg instanceof YamlConfiguration y)
                        y.setComments(section, jarDefaults.getComments(section));
                }
            }
            for (String key : NEW_KEYS) {
                if (!cfg.contains(key, true) && jarDefaults.contains(key)) {
                    if (jarDefaults.isConfigurationSection(key)) copy(jarDefaults, cfg, key);
                    else cfg.set(key, jarDefaults.get(key));
                    if (cfg instanceof YamlConfiguration y)
                        y.setComments(key, jarDefaults.getComments(key));
                }
            }
        }
        cfg.set("config_version", VERSION);
        return true;
    }

    /** Level 0 attackers from the first minute. Touches ONLY the entries at
     *  min_escalation 1: whoever changed them themselves keeps their value. */
    static void attackersFromStart(org.bukkit.plugin.java.JavaPlugin plugin) {
        for (String rel : List.of("levels/level_0.yml", "levels/it/level_0.yml")) {
            java.io.File f = new java.io.File(plugin.getDataFolder(), rel);
            if (!f.isFile()) continue;
            try {
                YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
                boolean changed = false;
                for (String id : ATTACKERS_0) {
                    String key = "entity_instances." + id + ".min_escalation";
                    if (cfg.getInt(key, 0) == 1) { cfg.set(key, 0); changed = true; }
                }
                if (changed) {
                    cfg.save(f);
                    plugin.getLogger().info("backrooms: " + rel + ": level 0 attackers from the first minute");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("backrooms: " + rel + " not upgraded: " + e.getMessage());
            }
        }
    }

    /** New sections; copied whole from the bundled defaults if missing. */
    static final List<String> NEW_SECTIONS = List.of("stamina", "noise", "dark_zones",
        "darkness", "surprise", "pack", "notices", "sanity", "peripherals",
        "ombra", "hiding", "smiler", "torch", "supplies",
        "heat", "stretch",
        "signs", "loop",
        "far_lights",
        "dark_threat",
        "segugio",
        "attention",
        "minecart",
        "raid", "raid_scares");

    private static void copy(ConfigurationSection src, ConfigurationSection dst, String path) {
        if (src.isConfigurationSection(path)) {
            for (String k : src.getConfigurationSection(path).getKeys(false)) {
                copy(src, dst, path + "." + k);
                if (dst instanceof YamlConfiguration y && src instanceof YamlConfiguration s)
                    y.setComments(path + "." + k, s.getComments(path + "." + k));
            }
        } else dst.set(path, src.get(path));
    }

    /** The config file bundled with the plugin (the source of the defaults),
     *  in the language chosen by the administrator; null if it is missing
     *  or cannot be read. */
    static YamlConfiguration jarDefaults(org.bukkit.plugin.java.JavaPlugin plugin) {
        String lang = "it".equals(plugin.getConfig().getString("language", "en")) ? "config-it.yml" : "config.yml";
        try (java.io.InputStream in = plugin.getResource(lang)) {
            if (in == null) return null;
            return YamlConfiguration.loadConfiguration(
                new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
