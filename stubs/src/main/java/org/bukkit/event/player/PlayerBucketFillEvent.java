// Stand-in for the Paper server API: org.bukkit.event.player.PlayerBucketFillEvent, a player filling a bucket.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerBucketFillEvent extends PlayerBucketEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerBucketFillEvent(Player who) {
        super(who);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
