// Stand-in for the Paper server API: org.bukkit.block.BlockType, a block kind as a registry entry.
package org.bukkit.block;

public interface BlockType {
}
