// Stand-in for the Paper server API: org.bukkit.Registry, the server's registries of keyed things.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Enchantment> ENCHANTMENT = standin.StandInRegistry.constants(Enchantment.class);
}
