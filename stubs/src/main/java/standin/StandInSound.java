// Stand-in for the Paper server API: a sound event, known by its key.
package standin;

import org.bukkit.NamespacedKey;
import org.bukkit.Sound;

public final class StandInSound implements Sound {

    private final NamespacedKey key;

    public StandInSound(NamespacedKey key) {
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.getKey();
    }
}
