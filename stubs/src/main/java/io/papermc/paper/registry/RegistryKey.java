// Stand-in for the Paper server API: io.papermc.paper.registry.RegistryKey, the key of a server registry.
package io.papermc.paper.registry;

import org.bukkit.block.BlockType;
import standin.StandInItemComponents;

public interface RegistryKey<T> {

    RegistryKey<BlockType> BLOCK = new StandInItemComponents.RegistryName<>("block");
}
