// Stand-in for the Paper server API: org.bukkit.block.data.type.WallSign.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Waterlogged;

public interface WallSign extends Directional, Waterlogged {
}
