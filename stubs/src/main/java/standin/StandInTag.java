// Stand-in for the Paper server API: a tag of materials, picked by their names.
package standin;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

public final class StandInTag implements Tag<Material> {

    private final NamespacedKey key;
    private final Set<Material> values = EnumSet.noneOf(Material.class);

    private StandInTag(NamespacedKey key, Predicate<String> byName) {
        this.key = key;
        // Membership is fixed here by testing each Material name once, while real tags come from
        // the game's data.
        for (Material m : Material.values()) {
            if (byName.test(m.name())) {
                values.add(m);
            }
        }
    }

    public static Tag<Material> of(String key, Predicate<String> byName) {
        return new StandInTag(NamespacedKey.minecraft(key), byName);
    }

    @Override
    public boolean isTagged(Material item) {
        return values.contains(item);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Tag{" + key + "}";
    }
}
