// Stand-in for the Paper server API: io.papermc.paper.datacomponent.DataComponentBuilder.
package io.papermc.paper.datacomponent;

public interface DataComponentBuilder<C> {

    C build();
}
