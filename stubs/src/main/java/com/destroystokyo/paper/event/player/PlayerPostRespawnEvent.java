// Stand-in for the Paper server API: com.destroystokyo.paper.event.player.PlayerPostRespawnEvent, after a player respawned.
package com.destroystokyo.paper.event.player;

import io.papermc.paper.event.player.AbstractRespawnEvent;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerPostRespawnEvent extends AbstractRespawnEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerPostRespawnEvent(Player who, Location respawnLocation, boolean isBedSpawn) {
        super(who, respawnLocation, isBedSpawn);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
