// Stand-in for the Paper server API: org.bukkit.Particle.
package org.bukkit;

/**
 * Paper's enum has many more particles than these six.
 */
public enum Particle {
    BLOCK, ENCHANT, EXPLOSION_EMITTER, FALLING_DUST, SMOKE, SOUL
}
