// Stand-in for the Paper server API: org.bukkit.inventory.meta.SkullMeta.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {

    void setPlayerProfile(PlayerProfile profile);
}
