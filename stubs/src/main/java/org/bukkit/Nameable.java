// Stand-in for the Paper server API: org.bukkit.Nameable, something with a custom name.
package org.bukkit;

import net.kyori.adventure.text.Component;

public interface Nameable {

    void customName(Component customName);
}
