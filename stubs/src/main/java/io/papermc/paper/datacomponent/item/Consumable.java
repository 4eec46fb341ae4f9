// Stand-in for the Paper server API: io.papermc.paper.datacomponent.item.Consumable, how an item is consumed.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentBuilder;
import io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation;
import standin.StandInItemComponents;

public interface Consumable {

    static Builder consumable() {
        return new StandInItemComponents.ConsumableBuilder();
    }

    /**
     * Paper's builder has more setters, such as for the consume sound and its effects, while this
     * one offers only these three.
     */
    interface Builder extends DataComponentBuilder<Consumable> {

        Builder animation(ItemUseAnimation animation);

        Builder consumeSeconds(float seconds);

        Builder hasConsumeParticles(boolean hasConsumeParticles);
    }
}
