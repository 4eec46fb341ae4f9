// Stand-in for the Paper server API: io.papermc.paper.datacomponent.DataComponentHolder.
package io.papermc.paper.datacomponent;

public interface DataComponentHolder extends DataComponentView {

    <T> void setData(DataComponentType.Valued<T> type, T value);

    void resetData(DataComponentType type);
}
