// Stand-in for the Paper server API: org.bukkit.block.data.type.Door.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;

public interface Door extends Bisected, Directional, Openable, Powerable {

    /**
     * Bukkit's Door also has getHinge; this stub does not.
     */
    void setHinge(Hinge hinge);

    enum Hinge {
        LEFT, RIGHT
    }
}
