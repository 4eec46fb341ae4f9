// Stand-in for the Paper server API: an advancement loaded from its JSON, and a player's progress on it.
package standin;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

final class StandInAdvancement implements Advancement {

    private final NamespacedKey key;
    private final List<String> criteria;
    final String title;

    StandInAdvancement(NamespacedKey key, String json) {
        Object parsed = new Yaml(new SafeConstructor(new LoaderOptions())).load(json);
        if (!(parsed instanceof Map<?, ?> map) || !(map.get("criteria") instanceof Map<?, ?> c) || c.isEmpty()) {
            throw new IllegalArgumentException("Advancement " + key + " has no criteria");
        }
        this.key = key;
        this.criteria = c.keySet().stream().map(String::valueOf).toList();
        Object t = map.get("display") instanceof Map<?, ?> d ? d.get("title") : null;
        this.title = t instanceof Map<?, ?> tm ? String.valueOf(tm.get("text")) : t != null ? String.valueOf(t) : key.toString();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    static final class Progress implements AdvancementProgress {

        private final CraftPlayer player;
        private final StandInAdvancement advancement;
        private final Set<String> awarded = new LinkedHashSet<>();

        Progress(CraftPlayer player, StandInAdvancement advancement) {
            this.player = player;
            this.advancement = advancement;
        }

        private boolean isDone() {
            // Done here means every criterion is awarded. A "requirements" list in the JSON is
            // never read, while Minecraft uses it to group criteria so that any one of a group can
            // be enough.
            return awarded.containsAll(advancement.criteria);
        }

        @Override
        public boolean awardCriteria(String criteria) {
            if (!advancement.criteria.contains(criteria) || isDone() || !awarded.add(criteria)) {
                return false;
            }
            if (isDone()) {
                player.show("advancement", advancement.title);
            }
            return true;
        }

        @Override
        public Collection<String> getRemainingCriteria() {
            Set<String> left = new LinkedHashSet<>(advancement.criteria);
            left.removeAll(awarded);
            return left;
        }
    }
}
