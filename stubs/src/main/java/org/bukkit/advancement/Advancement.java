// Stand-in for the Paper server API: org.bukkit.advancement.Advancement.
package org.bukkit.advancement;

import org.bukkit.Keyed;

public interface Advancement extends Keyed {
}
