// Stand-in for the Paper server API: org.bukkit.OfflinePlayer, a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {

    boolean isOnline();

    UUID getUniqueId();

    Location getLocation();

    PlayerProfile getPlayerProfile();
}
