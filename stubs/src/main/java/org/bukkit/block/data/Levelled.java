// Stand-in for the Paper server API: org.bukkit.block.data.Levelled.
package org.bukkit.block.data;

public interface Levelled extends BlockData {

    void setLevel(int level);
}
