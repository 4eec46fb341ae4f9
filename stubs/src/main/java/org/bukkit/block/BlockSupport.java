// Stand-in for the Paper server API: org.bukkit.block.BlockSupport, how much of a face can hold another block.
package org.bukkit.block;

public enum BlockSupport {
    FULL, CENTER, RIGID
}
