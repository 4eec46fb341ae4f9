package com.f66.backrooms.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired when a player makes progress in a level.
 */
public final class BackroomsProgressEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String level;
    private final String what;

    public BackroomsProgressEvent(Player player, String level, String what) {
        super(player);
        this.level = level;
        this.what = what;
    }

    /** The level the progress was made in. */
    public String getLevel() {
        return level;
    }

    /** What was done. */
    public String getWhat() {
        return what;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
