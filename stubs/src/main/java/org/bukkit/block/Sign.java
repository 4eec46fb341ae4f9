// Stand-in for the Paper server API: org.bukkit.block.Sign.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.material.Colorable;

public interface Sign extends TileState, Colorable {

    SignSide getSide(Side side);

    void setWaxed(boolean waxed);
}
