// Stand-in for the Paper server API: io.papermc.paper.persistence.PersistentDataViewHolder.
package io.papermc.paper.persistence;

public interface PersistentDataViewHolder {

    PersistentDataContainerView getPersistentDataContainer();
}
