// Stand-in for the Paper server API: io.papermc.paper.datacomponent.item.BundleContents, the items in a bundle.
package io.papermc.paper.datacomponent.item;

import java.util.List;

import org.bukkit.inventory.ItemStack;
import standin.StandInItemComponents;

public interface BundleContents {

    static BundleContents bundleContents(List<ItemStack> contents) {
        return new StandInItemComponents.Bundle(StandInItemComponents.copies(contents));
    }

    /** Copies of the items held. */
    List<ItemStack> contents();
}
