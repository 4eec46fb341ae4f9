package com.f66.backrooms.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired when a new raid run begins for a player.
 */
public final class BackroomsRaidStartEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String level;
    private final int run;

    public BackroomsRaidStartEvent(Player player, String level, int run) {
        super(player);
        this.level = level;
        this.run = run;
    }

    /** The raid level the run started in. */
    public String getLevel() {
        return level;
    }

    /** The run number for this raider. */
    public int getRun() {
        return run;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
