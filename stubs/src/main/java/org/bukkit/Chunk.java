// Stand-in for the Paper server API: org.bukkit.Chunk.
package org.bukkit;

import java.util.Collection;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.plugin.Plugin;

public interface Chunk extends PersistentDataHolder {

    int getX();

    int getZ();

    World getWorld();

    /** The chunk's tile entities whose block passes {@code blockPredicate}. */
    Collection<BlockState> getTileEntities(Predicate<? super Block> blockPredicate, boolean useSnapshot);

    boolean addPluginChunkTicket(Plugin plugin);

    boolean removePluginChunkTicket(Plugin plugin);

    default long getChunkKey() {
        return getChunkKey(getX(), getZ());
    }

    /** x in the low 32 bits, z in the high 32 bits. */
    static long getChunkKey(int x, int z) {
        return (long) x & 0xffffffffL | ((long) z & 0xffffffffL) << 32;
    }
}
