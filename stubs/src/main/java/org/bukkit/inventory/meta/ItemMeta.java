// Stand-in for the Paper server API: org.bukkit.inventory.meta.ItemMeta, a copy of an item's data to edit and put back.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder {

    void displayName(Component displayName);

    void customName(Component customName);

    List<Component> lore();

    void lore(List<? extends Component> lore);
}
