/*
 * Builds the plug-in's advancement tree on the server and grants it: a root, a child of the root
 * for each registered level, and a Disc 11 hint under level_5. Each entry is loaded from a JSON
 * string with a single impossible criterion, so the game itself never completes it; only the grant
 * methods here do, by awarding every remaining criterion.
 */
package com.f66.backrooms.advancement;

import com.f66.backrooms.lang.Lang;
import com.f66.backrooms.level.BackroomsLevel;
import com.f66.backrooms.level.LevelRegistry;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.Player;

/**
 * The Backrooms advancements: a root, one per level found, and the Disc 11 hint of level 5.
 * They are defined on the server at start (when it does not have them yet) and granted here.
 */
public class AdvancementManager {

    private static final NamespacedKey ROOT = new NamespacedKey("backrooms", "root");
    private static final NamespacedKey DISC_11 = new NamespacedKey("backrooms", "disc11");

    public AdvancementManager(LevelRegistry levels) {
        define(ROOT, null, "yellow_terracotta", Lang.t("advancement.root.title"), Lang.t("advancement.root.description"));
        for (BackroomsLevel level : levels.getAll()) {
            // Level keys take the form backrooms:level/<id>; level_5 gives
            // backrooms:level/level_5, which is the parent of the Disc 11 hint.
            define(level(level.getId()), ROOT, "yellow_carpet", level.getDisplayName(),
                    Lang.t("advancement.level", "level", level.getDisplayName()));
        }
        // With no level_5 registered the parent is missing, define skips the hint, and
        // grantDisc11Hint then finds nothing to grant.
        define(DISC_11, level("level_5"), "music_disc_11", Lang.t("advancement.disc11.title"),
                Lang.t("advancement.disc11.description"));
    }

    private static NamespacedKey level(String levelId) {
        return new NamespacedKey("backrooms", "level/" + levelId);
    }

    private static void define(NamespacedKey key, NamespacedKey parent, String icon, String title, String description) {
        // && binds before ||, so this skips keys the server already has and children whose parent
        // is absent; parents must be defined first, as the constructor does.
        if (Bukkit.getAdvancement(key) != null || parent != null && Bukkit.getAdvancement(parent) == null) {
            return;
        }
        // Only the root gets a background.
        String display = "{\"icon\":{\"id\":\"minecraft:" + icon + "\"},\"title\":" + json(title)
                + ",\"description\":" + json(description)
                + (parent == null ? ",\"background\":\"minecraft:block/yellow_terracotta\"" : "")
                + ",\"show_toast\":true,\"announce_to_chat\":false}";
        Bukkit.getUnsafe().loadAdvancement(key, "{\"display\":" + display
                + (parent == null ? "" : ",\"parent\":\"" + parent + "\"")
                + ",\"criteria\":{\"found\":{\"trigger\":\"minecraft:impossible\"}}}");
    }

    private static String json(String text) {
        // Backslashes are escaped before quotes, so the backslash added for a quote is not
        // doubled: a"b becomes "a\"b".
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public void grantLevelDiscovery(Player player, String levelId) {
        grant(player, ROOT);
        grant(player, level(levelId));
    }

    public void grantDisc11Hint(Player player) {
        grant(player, DISC_11);
    }

    private static void grant(Player player, NamespacedKey key) {
        Advancement advancement = Bukkit.getAdvancement(key);
        // A key the server never defined is ignored.
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.getAdvancementProgress(advancement);
        // Awarding each remaining criterion completes the advancement; once it is done the list is
        // empty and nothing changes.
        for (String criterion : progress.getRemainingCriteria()) {
            progress.awardCriteria(criterion);
        }
    }
}
