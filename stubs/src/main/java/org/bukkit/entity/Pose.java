// Stand-in for the Paper server API: org.bukkit.entity.Pose.
package org.bukkit.entity;

/**
 * Holds only STANDING, while Paper's Pose has many more constants.
 */
public enum Pose {
    STANDING
}
