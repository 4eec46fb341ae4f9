// Stand-in for the Paper server API: a persistent data container kept in memory.
package standin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Values are kept as given (arrays as copies); a value reads back only through a type of its class. */
final class StandInDataContainer implements PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (value == null) {
            throw new IllegalArgumentException("The value can't be null");
        }
        // The value is kept in its complex form without calling type.toPrimitive, and get never
        // calls fromPrimitive, unlike Paper, which stores the primitive form; a custom type's
        // conversions therefore never run here.
        values.put(key, copyOf(value));
    }

    @Override
    public synchronized void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public synchronized boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    @Override
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(copyOf(v)) : null;
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C v = get(key, type);
        return v == null ? defaultValue : v;
    }

    synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    synchronized StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** Replaces the contents with those of {@code other}. */
    void setAll(StandInDataContainer other) {
        Map<NamespacedKey, Object> theirs = other.entries();
        synchronized (this) {
            values.clear();
            values.putAll(theirs);
        }
    }

    synchronized Map<NamespacedKey, Object> entries() {
        return new LinkedHashMap<>(values);
    }

    /** Puts a value read back from bytes. */
    synchronized void putRaw(NamespacedKey key, Object value) {
        values.put(key, value);
    }

    private static Object copyOf(Object v) {
        if (v instanceof byte[] b) {
            return b.clone();
        }
        if (v instanceof int[] i) {
            return i.clone();
        }
        if (v instanceof long[] l) {
            return l.clone();
        }
        return v;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInDataContainer other)) {
            return false;
        }
        Map<NamespacedKey, Object> a = entries();
        Map<NamespacedKey, Object> b = other.entries();
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (Map.Entry<NamespacedKey, Object> e : a.entrySet()) {
            if (!Arrays.deepEquals(new Object[]{e.getValue()}, new Object[]{b.get(e.getKey())})) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<NamespacedKey, Object> e : entries().entrySet()) {
            h += e.getKey().hashCode() ^ Arrays.deepHashCode(new Object[]{e.getValue()});
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        entries().forEach((k, v) -> sb.append(sb.length() > 1 ? ", " : "").append(k).append('=')
                .append(v instanceof byte[] b ? b.length + " bytes" : v));
        return sb.append('}').toString();
    }
}
