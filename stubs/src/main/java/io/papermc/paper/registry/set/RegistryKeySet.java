// Stand-in for the Paper server API: io.papermc.paper.registry.set.RegistryKeySet, registry entries named by key.
package io.papermc.paper.registry.set;

public interface RegistryKeySet<T> extends RegistrySet<T> {
}
