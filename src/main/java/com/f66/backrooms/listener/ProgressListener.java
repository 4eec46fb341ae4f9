package com.f66.backrooms.listener;

import com.f66.backrooms.api.event.BackroomsProgressEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Annuncia agli altri plugin i progressi di un giocatore in un livello (BackroomsProgressEvent).
 */
public final class ProgressListener {

    private ProgressListener() {
    }

    /** Lancia l'evento: level e' il livello, what cosa e' stato fatto ("loop", "exit"). */
    public static void fire(Player player, String level, String what) {
        Bukkit.getPluginManager().callEvent(new BackroomsProgressEvent(player, level, what));
    }
}
