// Stand-in for the Paper server API: org.bukkit.persistence.PersistentDataHolder.
package org.bukkit.persistence;

import io.papermc.paper.persistence.PersistentDataViewHolder;

public interface PersistentDataHolder extends PersistentDataViewHolder {

    @Override
    PersistentDataContainer getPersistentDataContainer();
}
