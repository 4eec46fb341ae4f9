// Stand-in for the Paper server API: org.bukkit.entity.Skeleton.
package org.bukkit.entity;

public interface Skeleton extends AbstractSkeleton {
}
