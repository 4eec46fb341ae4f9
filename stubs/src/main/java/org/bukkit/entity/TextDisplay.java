// Stand-in for the Paper server API: org.bukkit.entity.TextDisplay.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

public interface TextDisplay extends Display {

    void text(Component text);

    void setBackgroundColor(Color color);

    void setDefaultBackground(boolean defaultBackground);

    void setSeeThrough(boolean seeThrough);

    void setShadowed(boolean shadow);
}
