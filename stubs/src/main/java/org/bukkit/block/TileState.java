// Stand-in for the Paper server API: org.bukkit.block.TileState, the state of a block with tile data.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

public interface TileState extends BlockState, PersistentDataHolder {

    @Override
    PersistentDataContainer getPersistentDataContainer();
}
