// Stand-in for the Paper server API: io.papermc.paper.datacomponent.item.ItemAdventurePredicate, the blocks an item
// may be used on in adventure mode.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.block.BlockPredicate;
import io.papermc.paper.datacomponent.DataComponentBuilder;
import standin.StandInItemComponents;

public interface ItemAdventurePredicate {

    static Builder itemAdventurePredicate() {
        return new StandInItemComponents.PredicateBuilder();
    }

    interface Builder extends DataComponentBuilder<ItemAdventurePredicate> {

        Builder addPredicate(BlockPredicate predicate);
    }
}
