// Stand-in for the Paper server API: io.papermc.paper.event.player.AbstractRespawnEvent, what both respawn events share.
package io.papermc.paper.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public abstract class AbstractRespawnEvent extends PlayerEvent {

    protected Location respawnLocation;
    private final boolean isBedSpawn;

    /**
     * Paper's event also reports details such as anchor spawns, while here only the bed flag and
     * the location are kept.
     */
    protected AbstractRespawnEvent(Player who, Location respawnLocation, boolean isBedSpawn) {
        super(who);
        this.respawnLocation = respawnLocation;
        this.isBedSpawn = isBedSpawn;
    }

    public boolean isBedSpawn() {
        return isBedSpawn;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }
}
