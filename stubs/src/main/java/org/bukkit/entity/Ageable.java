// Stand-in for the Paper server API: org.bukkit.entity.Ageable.
package org.bukkit.entity;

public interface Ageable extends Mob {

    void setAdult();
}
