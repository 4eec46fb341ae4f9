// Stand-in for the Paper server API: io.papermc.paper.datacomponent.item.FoodProperties, what eating an item gives.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentBuilder;
import standin.StandInItemComponents;

public interface FoodProperties {

    static Builder food() {
        return new StandInItemComponents.FoodBuilder();
    }

    interface Builder extends DataComponentBuilder<FoodProperties> {

        Builder canAlwaysEat(boolean canAlwaysEat);

        Builder nutrition(int nutrition);

        Builder saturation(float saturation);
    }
}
