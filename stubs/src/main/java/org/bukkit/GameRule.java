// Stand-in for the Paper server API: org.bukkit.GameRule, a typed world rule.
package org.bukkit;

public abstract class GameRule<T> {

    private final String name;
    private final Class<T> type;

    GameRule(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
