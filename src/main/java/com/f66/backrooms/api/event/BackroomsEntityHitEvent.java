package com.f66.backrooms.api.event;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired when a player hits an engine-spawned entity. Cancel to forfeit the
 * hit.
 */
public final class BackroomsEntityHitEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String entityId;
    private final double damage;
    private boolean cancelled;

    public BackroomsEntityHitEvent(Player player, String entityId, double damage) {
        super(player);
        this.entityId = entityId;
        this.damage = damage;
    }

    /** The engine-spawned entity's id. */
    public String getEntityId() {
        return entityId;
    }

    /** The damage of the hit. */
    public double getDamage() {
        return damage;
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

    /** Fires the event; true when nothing cancelled it. */
    public static boolean allow(Player player, String entityId, double damage) {
        BackroomsEntityHitEvent event = new BackroomsEntityHitEvent(player, entityId, damage);
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }
}
