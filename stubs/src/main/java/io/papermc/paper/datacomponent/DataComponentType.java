// Stand-in for the Paper server API: io.papermc.paper.datacomponent.DataComponentType, a kind of item data.
package io.papermc.paper.datacomponent;

import org.bukkit.Keyed;

public interface DataComponentType extends Keyed {

    /** A component that holds a value of type {@code T}. */
    interface Valued<T> extends DataComponentType {
    }
}
