// Stand-in for the Paper server API: io.papermc.paper.datacomponent.item.ItemLore, the lines under an item's name.
package io.papermc.paper.datacomponent.item;

import java.util.List;

import net.kyori.adventure.text.ComponentLike;
import standin.StandInItemComponents;

public interface ItemLore {

    static ItemLore lore(List<? extends ComponentLike> lines) {
        return new StandInItemComponents.Lore(lines.stream().map(ComponentLike::asComponent).toList());
    }
}
