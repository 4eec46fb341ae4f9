// Stand-in for the Paper server API: org.bukkit.material.Colorable, something dyed in one colour.
package org.bukkit.material;

import org.bukkit.DyeColor;

public interface Colorable {

    void setColor(DyeColor color);
}
