// Stand-in for the Paper server API: org.bukkit.block.data.Waterlogged.
package org.bukkit.block.data;

public interface Waterlogged extends BlockData {

    void setWaterlogged(boolean waterlogged);
}
