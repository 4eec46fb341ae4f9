// Stand-in for the Paper server API: io.papermc.paper.block.BlockPredicate, a test on blocks.
package io.papermc.paper.block;

import io.papermc.paper.registry.set.RegistryKeySet;
import org.bukkit.block.BlockType;
import standin.StandInItemComponents;

public interface BlockPredicate {

    static Builder predicate() {
        return new StandInItemComponents.BlockPredicateBuilder();
    }

    interface Builder {

        Builder blocks(RegistryKeySet<BlockType> blocks);

        BlockPredicate build();
    }
}
