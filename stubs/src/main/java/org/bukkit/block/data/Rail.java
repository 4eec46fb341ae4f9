// Stand-in for the Paper server API: org.bukkit.block.data.Rail.
package org.bukkit.block.data;

public interface Rail extends Waterlogged {

    void setShape(Shape shape);

    enum Shape {
        NORTH_SOUTH, EAST_WEST, ASCENDING_EAST, ASCENDING_WEST, ASCENDING_NORTH, ASCENDING_SOUTH, SOUTH_EAST,
        SOUTH_WEST, NORTH_WEST, NORTH_EAST
    }
}
