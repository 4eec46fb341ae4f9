// Stand-in for the Paper server API: org.bukkit.entity.TNTPrimed.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {

    Entity getSource();

    void setSource(Entity source);
}
