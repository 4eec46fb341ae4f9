// Stand-in for the Paper server API: org.bukkit.block.data.Hangable.
package org.bukkit.block.data;

public interface Hangable extends BlockData {

    boolean isHanging();
}
