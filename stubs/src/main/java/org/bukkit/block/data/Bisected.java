// Stand-in for the Paper server API: org.bukkit.block.data.Bisected, a block of two halves.
package org.bukkit.block.data;

public interface Bisected extends BlockData {

    Half getHalf();

    void setHalf(Half half);

    enum Half {
        TOP, BOTTOM
    }
}
