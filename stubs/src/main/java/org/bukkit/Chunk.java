// Stand-in for the Paper server API: org.bukkit.Chunk.
package org.bukkit;

public interface Chunk {

    int getX();

    int getZ();

    World getWorld();
}
