// Stand-in for the Paper server API: org.bukkit.RegionAccessor, blocks and entities of a region.
package org.bukkit;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public interface RegionAccessor {

    Material getType(int x, int y, int z);

    int getHighestBlockYAt(int x, int z, HeightMap heightMap);

    /** An entity of that type, made but not added to the world. */
    <T extends Entity> T createEntity(Location location, Class<T> clazz);

    /** Makes the entity, hands it to {@code function} before it is added to the world, then adds it. */
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    Entity spawnEntity(Location location, EntityType type);
}
