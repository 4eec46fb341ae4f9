// Stand-in for the Paper server API: org.bukkit.block.data.Orientable, a block lying along an axis.
package org.bukkit.block.data;

import org.bukkit.Axis;

public interface Orientable extends BlockData {

    Axis getAxis();

    void setAxis(Axis axis);
}
