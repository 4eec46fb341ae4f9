// Stand-in for the Paper server API: org.bukkit.entity.Mannequin.
package org.bukkit.entity;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.text.Component;

public interface Mannequin extends LivingEntity {

    void setProfile(ResolvableProfile profile);

    void setDescription(Component description);

    void setImmovable(boolean immovable);
}
