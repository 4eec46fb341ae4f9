// Stand-in for the Paper server API: org.bukkit.World.
package org.bukkit;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

public interface World extends RegionAccessor, WorldInfo {

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    List<Player> getPlayers();

    Location getSpawnLocation();

    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);

    boolean unloadChunk(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen);

    File getWorldFolder();
}
