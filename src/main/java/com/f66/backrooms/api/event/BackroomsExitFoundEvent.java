package com.f66.backrooms.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired when a player finds a level exit. Cancellable.
 */
public final class BackroomsExitFoundEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String level;
    private final String exitId;
    private final String targetLevel;
    private boolean cancelled;

    public BackroomsExitFoundEvent(Player player, String level, String exitId, String targetLevel) {
        super(player);
        this.level = level;
        this.exitId = exitId;
        this.targetLevel = targetLevel;
    }

    /** The level the exit belongs to. */
    public String getLevel() {
        return level;
    }

    /** The exit trigger's id. */
    public String getExitId() {
        return exitId;
    }

    /** Id of the level the exit leads to. */
    public String getTargetLevel() {
        return targetLevel;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
