// Stand-in for the Paper server API: com.destroystokyo.paper.entity.Pathfinder.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;

public interface Pathfinder {

    PathResult findPath(Location loc);

    boolean moveTo(Location loc, double speed);

    boolean moveTo(PathResult path, double speed);

    boolean hasPath();

    void stopPathfinding();

    /**
     * Paper's PathResult also lists the path's points; this stub gives only the final one.
     */
    interface PathResult {

        Location getFinalPoint();
    }
}
