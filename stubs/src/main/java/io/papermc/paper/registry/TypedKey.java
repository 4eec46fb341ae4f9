// Stand-in for the Paper server API: io.papermc.paper.registry.TypedKey, a key of an entry in a given registry.
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;
import standin.StandInItemComponents;

public interface TypedKey<T> {

    static <T> TypedKey<T> create(RegistryKey<T> registryKey, Key key) {
        return new StandInItemComponents.Typed<>(Key.key(key.asString()), registryKey);
    }
}
