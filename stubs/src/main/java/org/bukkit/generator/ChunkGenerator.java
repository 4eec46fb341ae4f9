// Stand-in for the Paper server API: org.bukkit.generator.ChunkGenerator. The stand-in makes no vanilla terrain, so a
// generator's own generateNoise is all a chunk of its world gets.
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public abstract class ChunkGenerator {

    public ChunkGenerator() {
    }

    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    public Location getFixedSpawnLocation(World world, Random random) {
        return null;
    }

    public boolean shouldGenerateNoise() {
        return false;
    }

    public boolean shouldGenerateSurface() {
        return false;
    }

    public boolean shouldGenerateCaves() {
        return false;
    }

    public boolean shouldGenerateDecorations() {
        return false;
    }

    public boolean shouldGenerateMobs() {
        return false;
    }

    public boolean shouldGenerateStructures() {
        return false;
    }

    public interface ChunkData {

        int getMinHeight();

        int getMaxHeight();

        void setBlock(int x, int y, int z, Material material);

        void setBlock(int x, int y, int z, BlockData blockData);

        void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material);

        Material getType(int x, int y, int z);
    }
}
