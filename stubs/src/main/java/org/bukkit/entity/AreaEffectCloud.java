// Stand-in for the Paper server API: org.bukkit.entity.AreaEffectCloud.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface AreaEffectCloud extends Entity {

    ProjectileSource getSource();
}
