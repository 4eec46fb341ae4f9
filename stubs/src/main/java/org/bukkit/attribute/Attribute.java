// Stand-in for the Paper server API: org.bukkit.attribute.Attribute.
package org.bukkit.attribute;

public interface Attribute {

    Attribute ATTACK_DAMAGE = attribute("attack_damage");
    Attribute FOLLOW_RANGE = attribute("follow_range");
    Attribute KNOCKBACK_RESISTANCE = attribute("knockback_resistance");
    Attribute MAX_HEALTH = attribute("max_health");
    Attribute MOVEMENT_SPEED = attribute("movement_speed");

    /**
     * Bukkit's attributes are keyed, but these have no key and only toString names them.
     */
    private static Attribute attribute(String key) {
        return new Attribute() {
            @Override
            public String toString() {
                return "minecraft:" + key;
            }
        };
    }
}
