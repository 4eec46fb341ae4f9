// Stand-in for the Paper server API: a registry holding the constants a host type declares.
package standin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.Registry;

public final class StandInRegistry<T extends Keyed> implements Registry<T> {

    private final Class<T> type;
    private List<T> entries;

    private StandInRegistry(Class<T> type) {
        this.type = type;
    }

    /** The public static constants of {@code type} (read on first use, the type's class being set up by then). */
    public static <T extends Keyed> Registry<T> constants(Class<T> type) {
        return new StandInRegistry<>(type);
    }

    private synchronized List<T> entries() {
        if (entries == null) {
            List<T> found = new ArrayList<>();
            for (Field f : type.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) && type.isAssignableFrom(f.getType())) {
                    try {
                        found.add(type.cast(f.get(null)));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            entries = List.copyOf(found);
        }
        return entries;
    }

    @Override
    public Iterator<T> iterator() {
        return entries().iterator();
    }
}
