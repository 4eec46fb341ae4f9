// Stand-in for the Paper server API: org.bukkit.advancement.Advancement.
package org.bukkit.advancement;

import java.util.Collection;

import org.bukkit.Keyed;

public interface Advancement extends Keyed {

    Collection<String> getCriteria();
}
