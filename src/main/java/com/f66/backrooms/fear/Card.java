package com.f66.backrooms.fear;

import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.entity.Player;

/**
 * One drawable scare. {@code run} plays it and reports whether it ran.
 */
public record Card(
        String id,
        Family family,
        int intensity,
        double weight,
        Set<String> levels,          // level-id whitelist; empty = all
        Phase minPhase,              // earliest phase this card may fire in
        Predicate<Player> run) {

    public enum Family {
        APPARITION,
        SCARE,
        PRESENCE
    }

    /** Whether this card may fire for {@code backroom} at {@code phase}. */
    public boolean fits(String backroom, Phase phase) {
        if (!levels.isEmpty() && !levels.contains(backroom)) return false;
        return phase.ordinal() >= minPhase.ordinal();
    }
}
