// Stand-in for the Paper server API: org.bukkit.event.player.PlayerKickEvent, a player about to be kicked.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final Cause cause;
    private boolean cancelled;

    /**
     * No kick reason or leave message is kept, unlike Paper, which carries both as settable
     * components.
     */
    public PlayerKickEvent(Player who, Cause cause) {
        super(who);
        this.cause = cause;
    }

    public Cause getCause() {
        return cause;
    }

    public enum Cause {
        RESTART_COMMAND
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
