// Stand-in for the Paper server API: org.bukkit.event.entity.EntityPortalEvent.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

public class EntityPortalEvent extends EntityTeleportEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public EntityPortalEvent(Entity entity, Location from) {
        super(entity, from);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
