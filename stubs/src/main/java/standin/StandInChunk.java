// Stand-in for the Paper server API: a chunk kept in memory by 16-high sections; empty sections are not stored.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

final class StandInChunk implements Chunk {

    private static final StandInBlockData AIR = StandInBlockData.stored(StandInBlockData.of(Material.AIR));

    final StandInWorld world;
    final int x;
    final int z;
    private final StandInBlockData[][] sections;
    /** Plugins keeping the chunk loaded. */
    final Set<Plugin> tickets = new HashSet<>();
    private PersistentDataContainer data;
    boolean loaded = true;
    boolean modified;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.sections = new StandInBlockData[(world.getMaxHeight() - world.getMinHeight()) >> 4][];
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    /** Data kept with the chunk (so the chunk stays in memory once it is asked for). */
    @Override
    public synchronized PersistentDataContainer getPersistentDataContainer() {
        if (data == null) {
            data = new StandInDataContainer();
            modified = true;
        }
        return data;
    }

    @Override
    public boolean addPluginChunkTicket(Plugin plugin) {
        return world.addPluginChunkTicket(x, z, plugin);
    }

    @Override
    public boolean removePluginChunkTicket(Plugin plugin) {
        return world.removePluginChunkTicket(x, z, plugin);
    }

    @Override
    public Collection<BlockState> getTileEntities(Predicate<? super Block> blockPredicate, boolean useSnapshot) {
        List<BlockState> out = new ArrayList<>();
        for (int s = 0; s < sections.length; s++) {
            StandInBlockData[] section = sections[s];
            if (section == null) {
                continue;
            }
            for (int i = 0; i < section.length; i++) {
                if (section[i] == null) {
                    continue;
                }
                Block block = world.getBlockAt((x << 4) + (i & 15), world.getMinHeight() + (s << 4) + (i >> 8),
                        (z << 4) + ((i >> 4) & 15));
                if (blockPredicate.test(block) && block.getState(useSnapshot) instanceof TileState tile) {
                    out.add(tile);
                }
            }
        }
        return out;
    }

    /** The highest y of a stored section (below the world when there is none). */
    int top() {
        for (int s = sections.length - 1; s >= 0; s--) {
            if (sections[s] != null) {
                return world.getMinHeight() + (s << 4) + 15;
            }
        }
        return world.getMinHeight() - 1;
    }

    StandInBlockData get(int lx, int y, int lz) {
        int i = y - world.getMinHeight();
        if (i < 0 || y >= world.getMaxHeight()) {
            return AIR;
        }
        StandInBlockData[] section = sections[i >> 4];
        if (section == null) {
            return AIR;
        }
        StandInBlockData d = section[((i & 15) << 8) | (lz << 4) | lx];
        return d == null ? AIR : d;
    }

    void set(int lx, int y, int lz, BlockData data) {
        int i = y - world.getMinHeight();
        if (i < 0 || y >= world.getMaxHeight()) {
            return;
        }
        StandInBlockData stored = StandInBlockData.stored(data);
        StandInBlockData[] section = sections[i >> 4];
        if (section == null) {
            if (stored.material.isAir()) {
                return;
            }
            section = sections[i >> 4] = new StandInBlockData[4096];
        }
        section[((i & 15) << 8) | (lz << 4) | lx] = stored.material == Material.AIR ? null : stored;
    }

    /** Generation view: local coordinates 0..15. */
    ChunkGenerator.ChunkData data() {
        return new ChunkGenerator.ChunkData() {
            @Override
            public int getMinHeight() {
                return world.getMinHeight();
            }

            @Override
            public int getMaxHeight() {
                return world.getMaxHeight();
            }

            @Override
            public void setBlock(int bx, int by, int bz, Material material) {
                setBlock(bx, by, bz, StandInBlockData.of(material));
            }

            @Override
            public void setBlock(int bx, int by, int bz, BlockData blockData) {
                if (bx >= 0 && bx < 16 && bz >= 0 && bz < 16) {
                    set(bx, by, bz, blockData);
                }
            }

            @Override
            public void setRegion(int xMin, int yMin, int zMin, int xMax, int yMax, int zMax, Material material) {
                StandInBlockData d = StandInBlockData.of(material);
                for (int bx = Math.max(0, xMin); bx < Math.min(16, xMax); bx++) {
                    for (int by = yMin; by < yMax; by++) {
                        for (int bz = Math.max(0, zMin); bz < Math.min(16, zMax); bz++) {
                            set(bx, by, bz, d);
                        }
                    }
                }
            }

            @Override
            public Material getType(int bx, int by, int bz) {
                return bx >= 0 && bx < 16 && bz >= 0 && bz < 16 ? get(bx, by, bz).material : Material.AIR;
            }
        };
    }
}
