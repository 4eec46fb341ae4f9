// Stand-in for the Paper server API: org.bukkit.block.data.type.Bed.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Bed extends Directional {

    void setPart(Part part);

    enum Part {
        HEAD, FOOT
    }
}
