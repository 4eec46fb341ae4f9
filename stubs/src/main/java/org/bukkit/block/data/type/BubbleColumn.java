// Stand-in for the Paper server API: org.bukkit.block.data.type.BubbleColumn.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface BubbleColumn extends BlockData {

    /** Drag pulls down (over magma); without it the column pushes up. */
    void setDrag(boolean drag);
}
