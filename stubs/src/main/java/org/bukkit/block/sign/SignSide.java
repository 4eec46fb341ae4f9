// Stand-in for the Paper server API: org.bukkit.block.sign.SignSide, the text on one side of a sign.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;
import org.bukkit.material.Colorable;

public interface SignSide extends Colorable {

    void line(int index, Component line);

    void setGlowingText(boolean glowing);
}
