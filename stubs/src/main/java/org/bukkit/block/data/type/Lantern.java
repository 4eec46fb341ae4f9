// Stand-in for the Paper server API: org.bukkit.block.data.type.Lantern.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Hangable;
import org.bukkit.block.data.Waterlogged;

public interface Lantern extends Hangable, Waterlogged {
}
