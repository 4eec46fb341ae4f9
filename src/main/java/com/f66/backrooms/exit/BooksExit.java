/*
 * An exit that fires once the player holds enough books. The count comes from Objectives.booksOf,
 * and the goal comes from the player's saved items_needed, else the level objective's books, else
 * 5.
 */
package com.f66.backrooms.exit;

import com.f66.backrooms.BackroomsPlugin;
import com.f66.backrooms.objective.Objectives;
import com.f66.backrooms.player.BackroomsPlayerState;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * 书本出口：目标书数达到时触发。所需数量取玩家状态里的 items_needed，没有则取关卡 objective 的 books。
 */
public final class BooksExit extends ConfigExit {

    private final BackroomsPlugin core;

    public BooksExit(BackroomsPlugin core, ConfigurationSection cfg) {
        super(cfg);
        this.core = core;
    }

    @Override
    public boolean check(Player player, BackroomsPlayerState state) {
        int books = Objectives.booksOf(player);
        // A negative count from booksOf never triggers.
        return books >= 0 && books >= need(player, state);
    }

    private int need(Player player, BackroomsPlayerState state) {
        ConfigurationSection objective = objective(core, player);
        int fallback = objective == null ? 5 : objective.getInt("books", 5);
        try {
            String saved = state.getCustomData("items_needed");
            // A saved "0" or negative value is raised to 1, and a non-number falls back. With
            // items_needed "3" the goal is 3; without it and with no objective, the goal is 5.
            return saved == null ? fallback : Math.max(1, Integer.parseInt(saved));
        } catch (NumberFormatException bad) {
            return fallback;
        }
    }
}
