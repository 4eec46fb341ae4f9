// Stand-in for the Paper server API: org.bukkit.NamespacedKey, a namespace:key pair.
package org.bukkit;

import java.util.Locale;

import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Key {

    private final String namespace;
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    /**
     * Nothing is checked and the key is lowercased for every caller; Bukkit lowercases only in the
     * Plugin constructor and throws IllegalArgumentException for an invalid namespace or key.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** Parses {@code namespace:key} ({@code minecraft} when the namespace is left out); null when it is not valid. */
    public static NamespacedKey fromString(String string) {
        // Bukkit throws IllegalArgumentException for null or empty input instead of returning
        // null.
        if (string == null || string.isEmpty()) {
            return null;
        }
        int colon = string.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : colon == 0 ? "minecraft" : string.substring(0, colon);
        String key = colon < 0 ? string : string.substring(colon + 1);
        if (key.isEmpty() || !namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public String namespace() {
        return namespace;
    }

    @Override
    public String value() {
        return key;
    }

    @Override
    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return asString().hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
