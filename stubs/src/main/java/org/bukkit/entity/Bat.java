// Stand-in for the Paper server API: org.bukkit.entity.Bat.
package org.bukkit.entity;

public interface Bat extends Mob {

    void setAwake(boolean state);
}
