// Stand-in for the Paper server API: io.papermc.paper.registry.set.RegistrySet, a set of registry entries.
package io.papermc.paper.registry.set;

import java.util.ArrayList;
import java.util.List;

import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.TypedKey;
import standin.StandInItemComponents;

public interface RegistrySet<T> {

    static <T> RegistryKeySet<T> keySet(RegistryKey<T> registryKey, Iterable<TypedKey<T>> keys) {
        List<TypedKey<T>> list = new ArrayList<>();
        keys.forEach(list::add);
        return new StandInItemComponents.KeySet<>(registryKey, List.copyOf(list));
    }
}
