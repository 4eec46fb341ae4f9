// Stand-in for the Paper server API: org.bukkit.entity.EntityType.
package org.bukkit.entity;

/**
 * Only five constants exist here, unlike Paper's enum of every entity type.
 */
public enum EntityType {
    ARMOR_STAND(ArmorStand.class),
    MANNEQUIN(Mannequin.class),
    SKELETON(Skeleton.class),
    SPIDER(Spider.class),
    ZOMBIE(Zombie.class);

    private final Class<? extends Entity> clazz;

    EntityType(Class<? extends Entity> clazz) {
        this.clazz = clazz;
    }

    public Class<? extends Entity> getEntityClass() {
        return clazz;
    }
}
