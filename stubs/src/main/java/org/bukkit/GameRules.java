// Stand-in for the Paper server API: org.bukkit.GameRules, the world rules by name.
package org.bukkit;

public final class GameRules {

    /**
     * Only a handful of the world rules are declared here.
     */
    public static final GameRule<Boolean> ADVANCE_TIME = rule("advance_time", Boolean.class);
    public static final GameRule<Boolean> ADVANCE_WEATHER = rule("advance_weather", Boolean.class);
    public static final GameRule<Boolean> FALL_DAMAGE = rule("fall_damage", Boolean.class);
    public static final GameRule<Integer> FIRE_SPREAD_RADIUS_AROUND_PLAYER = rule("fire_spread_radius_around_player", Integer.class);
    public static final GameRule<Boolean> KEEP_INVENTORY = rule("keep_inventory", Boolean.class);
    public static final GameRule<Boolean> MOB_GRIEFING = rule("mob_griefing", Boolean.class);
    public static final GameRule<Boolean> SPAWN_MOBS = rule("spawn_mobs", Boolean.class);

    private GameRules() {
    }

    private static <T> GameRule<T> rule(String name, Class<T> type) {
        return new GameRule<>(name, type) {
        };
    }
}
