// Stand-in for the Paper server API: org.bukkit.UnsafeValues, here only the advancement loader.
package org.bukkit;

import org.bukkit.advancement.Advancement;

public interface UnsafeValues {

    Advancement loadAdvancement(NamespacedKey key, String advancement);
}
