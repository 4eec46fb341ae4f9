// Stand-in for the Paper server API: org.bukkit.FluidCollisionMode, whether a ray trace stops at fluids.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER, SOURCE_ONLY, ALWAYS
}
