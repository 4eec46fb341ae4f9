/*
 * Bukkit event that carries the id of a level being regenerated, with the static handler list
 * Bukkit requires alongside getHandlers.
 */
package com.f66.backrooms.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a level is regenerated.
 */
public final class BackroomsLevelRegenerateEvent extends Event {

    /**
     * One list is shared by every instance; getHandlers and getHandlerList both return it.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String level;

    public BackroomsLevelRegenerateEvent(String level) {
        this.level = level;
    }

    /** The level being regenerated. */
    public String getLevel() {
        return level;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
