// Stand-in for the Paper server API: io.papermc.paper.math.BlockPosition, the position of a block.
package io.papermc.paper.math;

public interface BlockPosition extends Position {
}
