// Stand-in for the Paper server API: org.bukkit.block.data.type.Chest.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

public interface Chest extends Directional, Waterlogged {

    void setType(Type type);

    enum Type {
        SINGLE, LEFT, RIGHT
    }
}
