// Stand-in for the Paper server API: org.bukkit.block.data.BlockData.
package org.bukkit.block.data;

public interface BlockData extends Cloneable {

    String getAsString();
}
