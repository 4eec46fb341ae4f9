// Stand-in for the Paper server API: block data: a material plus its state, written as "minecraft:name[key=value,...]".
package standin;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

class StandInBlockData implements BlockData {

    private static final Map<Material, StandInBlockData> PLAIN = new EnumMap<>(Material.class);
    private static final Map<Material, Integer> LIGHT = new EnumMap<>(Material.class);

    static {
        for (Material m : new Material[]{Material.OCHRE_FROGLIGHT, Material.VERDANT_FROGLIGHT, Material.PEARLESCENT_FROGLIGHT,
                Material.GLOWSTONE, Material.SEA_LANTERN, Material.SHROOMLIGHT, Material.JACK_O_LANTERN, Material.LANTERN,
                Material.LIGHT, Material.FIRE, Material.LAVA}) {
            LIGHT.put(m, 15);
        }
        LIGHT.put(Material.TORCH, 14);
        LIGHT.put(Material.END_ROD, 14);
        LIGHT.put(Material.NETHER_PORTAL, 11);
        LIGHT.put(Material.SOUL_FIRE, 10);
        LIGHT.put(Material.SOUL_TORCH, 10);
        LIGHT.put(Material.SOUL_LANTERN, 10);
        LIGHT.put(Material.MAGMA_BLOCK, 3);
    }

    final Material material;

    StandInBlockData(Material material) {
        this.material = material;
    }

    /** New data of the material, in its default state. */
    static StandInBlockData of(Material material) {
        return material.name().endsWith("_DOOR") ? new StandInDoor(material) : new StandInBlockData(material);
    }

    /** The shared instance kept in chunks for state-less data. */
    static StandInBlockData stored(BlockData data) {
        StandInBlockData d = (StandInBlockData) data;
        if (d.getClass() == StandInBlockData.class) {
            synchronized (PLAIN) {
                return PLAIN.computeIfAbsent(d.material, StandInBlockData::new);
            }
        }
        return d.clone();
    }

    static StandInBlockData parse(String text) {
        String s = text.trim();
        int open = s.indexOf('[');
        String name = open < 0 ? s : s.substring(0, open);
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Could not parse data: " + text);
        }
        StandInBlockData data = of(material);
        if (open >= 0) {
            if (!s.endsWith("]")) {
                throw new IllegalArgumentException("Could not parse data: " + text);
            }
            for (String pair : s.substring(open + 1, s.length() - 1).split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length != 2 || !data.apply(kv[0].trim(), kv[1].trim())) {
                    throw new IllegalArgumentException("Could not parse data: " + text);
                }
            }
        }
        return data;
    }

    /** The state as key=value pairs; none for plain blocks. */
    Map<String, String> state() {
        return new TreeMap<>();
    }

    boolean apply(String key, String value) {
        return false;
    }

    @Override
    public String getAsString() {
        Map<String, String> state = state();
        StringBuilder sb = new StringBuilder(material.getKey().toString());
        if (!state.isEmpty()) {
            sb.append('[');
            state.forEach((k, v) -> sb.append(k).append('=').append(v).append(','));
            sb.setCharAt(sb.length() - 1, ']');
        }
        return sb.toString();
    }

    /** The block light the block gives. */
    int emission() {
        return LIGHT.getOrDefault(material, 0);
    }

    @Override
    public StandInBlockData clone() {
        return parse(getAsString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlockData d && d.material == material && d.state().equals(state());
    }

    @Override
    public int hashCode() {
        return getAsString().hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    static String lower(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT);
    }
}
