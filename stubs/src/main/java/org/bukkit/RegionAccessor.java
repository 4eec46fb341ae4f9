// Stand-in for the Paper server API: org.bukkit.RegionAccessor.
package org.bukkit;

public interface RegionAccessor {

    Material getType(int x, int y, int z);
}
