// Stand-in for the Paper server API: org.bukkit.HeightMap.
package org.bukkit;

public enum HeightMap {
    MOTION_BLOCKING_NO_LEAVES
}
