package com.f66.backrooms.player;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/** The players' states, one per player while they are in the Backrooms. */
public class PlayerStateManager {

    private final Map<UUID, BackroomsPlayerState> states = new HashMap<>();

    public BackroomsPlayerState getOrCreate(Player player) {
        return states.computeIfAbsent(player.getUniqueId(), id -> new BackroomsPlayerState());
    }

    /** The player's state, or null when they have none. */
    public BackroomsPlayerState get(Player player) {
        return states.get(player.getUniqueId());
    }

    public void remove(Player player) {
        states.remove(player.getUniqueId());
    }
}
