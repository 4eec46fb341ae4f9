// Stand-in for the Paper server API: org.bukkit.event.player.PlayerTeleportEvent, a player about to be teleported.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player who, Location from, Location to, TeleportCause cause) {
        super(who, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }

    /**
     * Only four causes exist here; Paper also has ender pearl, end portal, spectate and others.
     */
    public enum TeleportCause {
        NETHER_PORTAL, PLUGIN, COMMAND, CONSUMABLE_EFFECT
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
