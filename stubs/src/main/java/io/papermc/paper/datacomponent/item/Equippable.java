// Stand-in for the Paper server API: io.papermc.paper.datacomponent.item.Equippable, how an item is worn.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentBuilder;
import net.kyori.adventure.key.Key;
import org.bukkit.inventory.EquipmentSlot;
import standin.StandInItemComponents;

public interface Equippable {

    static Builder equippable(EquipmentSlot slot) {
        return new StandInItemComponents.EquippableBuilder(slot);
    }

    /**
     * Paper's builder also offers setters such as assetId, which this one lacks.
     */
    interface Builder extends DataComponentBuilder<Equippable> {

        Builder cameraOverlay(Key overlay);

        Builder damageOnHurt(boolean damage);

        Builder dispensable(boolean dispensable);

        Builder equipOnInteract(boolean equip);

        Builder equipSound(Key sound);

        Builder swappable(boolean swappable);
    }
}
