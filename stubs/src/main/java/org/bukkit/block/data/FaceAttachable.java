// Stand-in for the Paper server API: org.bukkit.block.data.FaceAttachable, a block fixed to a floor, wall or ceiling.
package org.bukkit.block.data;

public interface FaceAttachable extends BlockData {

    void setAttachedFace(AttachedFace face);

    enum AttachedFace {
        FLOOR, WALL, CEILING
    }
}
