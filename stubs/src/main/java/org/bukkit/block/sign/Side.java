// Stand-in for the Paper server API: org.bukkit.block.sign.Side.
package org.bukkit.block.sign;

public enum Side {
    FRONT, BACK
}
