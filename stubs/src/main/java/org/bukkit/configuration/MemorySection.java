// Stand-in for the Paper server API: org.bukkit.configuration.MemorySection, a tree of values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final MemorySection root;
    private final String path;

    protected MemorySection() {
        this.root = this;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    @Override
    public String getName() {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(getValues(deep).keySet());
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection child) {
                child.getValues(true).forEach((k, v) -> out.put(e.getKey() + "." + k, v));
            }
        }
        return out;
    }

    @Override
    public boolean contains(String path) {
        // There are no defaults here, so only stored values count; Bukkit's contains(path) also
        // counts a value from the default configuration.
        return get(path) != null;
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        // The flag is ignored, since this section has no defaults to skip.
        return contains(path);
    }

    @Override
    public Object get(String path) {
        // Bukkit passes the default configuration's value as the fallback here; this section has
        // none, so a missing path gives null.
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = map.get(path);
            return v == null ? def : v;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection s ? s.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else if (value instanceof Map<?, ?> m) {
                MemorySection s = new MemorySection(this, path);
                m.forEach((k, v) -> s.set(String.valueOf(k), v));
                map.put(path, s);
            } else {
                map.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof MemorySection)) {
            if (value == null) {
                return;
            }
            child = createSection(head);
        }
        ((MemorySection) child).set(path.substring(dot + 1), value);
    }

    /** A new section at {@code path} holding the entries of {@code map} (nested maps become sections). */
    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        map.forEach((k, v) -> section.set(String.valueOf(k), v));
        return section;
    }

    private ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            MemorySection s = new MemorySection(this, path);
            map.put(path, s);
            return s;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        MemorySection s = child instanceof MemorySection m ? m : (MemorySection) createSection(head);
        return s.createSection(path.substring(dot + 1));
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof MemorySection ? def : String.valueOf(v);
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object o : getList(path) == null ? List.of() : getList(path)) {
            if (o instanceof Number n) {
                out.add(n.intValue());
            } else if (o instanceof String s) {
                try {
                    out.add(Integer.valueOf(s.trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: left out
                }
            } else if (o instanceof Character c) {
                out.add((int) c);
            }
        }
        return out;
    }

    @Override
    public List<Double> getDoubleList(String path) {
        List<Double> out = new ArrayList<>();
        for (Object o : getList(path) == null ? List.of() : getList(path)) {
            if (o instanceof Number n) {
                out.add(n.doubleValue());
            } else if (o instanceof String s) {
                try {
                    out.add(Double.valueOf(s.trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: left out
                }
            } else if (o instanceof Character c) {
                out.add((double) c);
            }
        }
        return out;
    }

    /** The maps in the list at {@code path}. */
    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : getList(path) == null ? List.of() : getList(path)) {
            if (o instanceof Map<?, ?> m) {
                out.add(m);
            }
        }
        return out;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public List<String> getComments(String path) {
        List<String> c = root.comments.get(full(path));
        return c == null ? List.of() : List.copyOf(c);
    }

    /**
     * Comments live in the root's map by full path, so they can be set for a path that has no
     * value and they outlive set(path, null); Bukkit attaches them to the stored entry instead.
     */
    @Override
    public void setComments(String path, List<String> comments) {
        if (comments == null || comments.isEmpty()) {
            root.comments.remove(full(path));
        } else {
            root.comments.put(full(path), new ArrayList<>(comments));
        }
    }

    private String full(String path) {
        return this.path.isEmpty() ? path : this.path + "." + path;
    }
}
