// Stand-in for the Paper server API: io.papermc.paper.datacomponent.item.ItemContainerContents, the slots of a box item.
package io.papermc.paper.datacomponent.item;

import java.util.List;

import org.bukkit.inventory.ItemStack;
import standin.StandInItemComponents;

public interface ItemContainerContents {

    static ItemContainerContents containerContents(List<ItemStack> contents) {
        return new StandInItemComponents.Container(StandInItemComponents.copies(contents));
    }

    /** Copies of the items held, slot by slot. */
    List<ItemStack> contents();
}
