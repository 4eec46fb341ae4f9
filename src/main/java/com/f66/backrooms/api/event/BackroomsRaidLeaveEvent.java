package com.f66.backrooms.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired when a raid run ends for a player.
 */
public final class BackroomsRaidLeaveEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String level;
    private final int run;
    private final String outcome;

    public BackroomsRaidLeaveEvent(Player player, String level, int run, String outcome) {
        super(player);
        this.level = level;
        this.run = run;
        this.outcome = outcome;
    }

    /** The raid level the run was in. */
    public String getLevel() {
        return level;
    }

    /** The run number that just ended. */
    public int getRun() {
        return run;
    }

    /** How the run ended. */
    public String getOutcome() {
        return outcome;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
