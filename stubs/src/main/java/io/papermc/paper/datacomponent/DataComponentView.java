// Stand-in for the Paper server API: io.papermc.paper.datacomponent.DataComponentView, read access to item data.
package io.papermc.paper.datacomponent;

public interface DataComponentView {

    <T> T getData(DataComponentType.Valued<T> type);
}
