// Stand-in for the Paper server API: org.bukkit.advancement.AdvancementProgress.
package org.bukkit.advancement;

import java.util.Collection;

public interface AdvancementProgress {

    boolean awardCriteria(String criteria);

    Collection<String> getRemainingCriteria();
}
