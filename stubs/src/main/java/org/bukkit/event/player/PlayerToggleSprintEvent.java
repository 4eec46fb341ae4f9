// Stand-in for the Paper server API: org.bukkit.event.player.PlayerToggleSprintEvent, a player starting or stopping a sprint.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerToggleSprintEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final boolean isSprinting;
    private boolean cancelled;

    public PlayerToggleSprintEvent(Player who, boolean isSprinting) {
        super(who);
        this.isSprinting = isSprinting;
    }

    /** The sprint state the player is about to get. */
    public boolean isSprinting() {
        return isSprinting;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
