// Stand-in for the Paper server API: org.bukkit.event.block.BlockIgniteEvent, a block about to catch fire.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockIgniteEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final IgniteCause cause;
    private final Entity ignitingEntity;
    private boolean cancelled;

    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Entity ignitingEntity) {
        super(theBlock);
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
    }

    public IgniteCause getCause() {
        return cause;
    }

    /** The player who set the fire, or null. */
    public Player getPlayer() {
        return ignitingEntity instanceof Player p ? p : null;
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

    /**
     * Only two causes exist here; Paper's enum also has lava, spread, lightning, explosion and
     * others.
     */
    public enum IgniteCause {
        FLINT_AND_STEEL, FIREBALL
    }
}
