// Stand-in for the Paper server API: org.bukkit.entity.AbstractSkeleton.
package org.bukkit.entity;

public interface AbstractSkeleton extends Mob {

    void setShouldBurnInDay(boolean flag);
}
