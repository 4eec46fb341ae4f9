// Stand-in for the Paper server API: block data: a material plus its state, written as "minecraft:name[key=value,...]".
package standin;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Lantern;

/**
 * The state is a map of properties, each with its allowed values (the first one is the default). The typed
 * accessors of every block data interface live here; the subclasses below only say which interfaces a block has.
 */
class StandInBlockData implements BlockData {

    private static final String BOOL = "false|true";
    private static final String H4 = "north|south|west|east";
    private static final String F6 = "north|east|south|west|up|down";
    private static final Map<Material, StandInBlockData> PROTOTYPES = new EnumMap<>(Material.class);
    private static final Map<Material, Integer> LIGHT = new EnumMap<>(Material.class);

    static {
        for (Material m : Material.values()) {
            String n = m.name();
            if (n.endsWith("FROGLIGHT") || n.endsWith("COPPER_BULB") || n.endsWith("LANTERN") && !n.startsWith("SOUL")
                    || n.endsWith("CAMPFIRE") && !n.startsWith("SOUL")) {
                LIGHT.put(m, 15);
            } else if (n.endsWith("TORCH") && !n.startsWith("SOUL") && !n.startsWith("REDSTONE")) {
                LIGHT.put(m, 14);
            } else if (n.startsWith("SOUL_") && (n.endsWith("TORCH") || n.endsWith("LANTERN") || n.endsWith("FIRE"))) {
                LIGHT.put(m, 10);
            } else if (n.endsWith("CANDLE")) {
                LIGHT.put(m, 3);
            }
        }
        for (Material m : new Material[]{Material.GLOWSTONE, Material.SEA_LANTERN, Material.SHROOMLIGHT,
                Material.JACK_O_LANTERN, Material.REDSTONE_LAMP, Material.BEACON, Material.FIRE, Material.LAVA}) {
            LIGHT.put(m, 15);
        }
        LIGHT.put(Material.END_ROD, 14);
        LIGHT.put(Material.NETHER_PORTAL, 11);
        LIGHT.put(Material.REDSTONE_TORCH, 7);
        LIGHT.put(Material.REDSTONE_WALL_TORCH, 7);
        LIGHT.put(Material.MAGMA_BLOCK, 3);
    }

    final Material material;
    private final Map<String, List<String>> schema;
    private TreeMap<String, String> values = new TreeMap<>();

    StandInBlockData(Material material, Map<String, List<String>> schema) {
        this.material = material;
        this.schema = schema;
        schema.forEach((k, allowed) -> values.put(k, allowed.get(0)));
    }

    /** New data of the material, in its default state. */
    static StandInBlockData of(Material material) {
        return prototype(material).clone();
    }

    /** The instance kept in chunks: shared while the data is in its default state. */
    static StandInBlockData stored(BlockData data) {
        StandInBlockData d = (StandInBlockData) data;
        StandInBlockData shared = prototype(d.material);
        return d.equals(shared) ? shared : d.clone();
    }

    private static StandInBlockData prototype(Material material) {
        synchronized (PROTOTYPES) {
            return PROTOTYPES.computeIfAbsent(material, StandInBlockData::make);
        }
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
            String inside = s.substring(open + 1, s.length() - 1).trim();
            for (String pair : inside.isEmpty() ? new String[0] : inside.split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length != 2) {
                    throw new IllegalArgumentException("Could not parse data: " + text);
                }
                data.put(kv[0].trim(), kv[1].trim());
            }
        }
        return data;
    }

    /** The kind of data and the properties of a material. */
    private static StandInBlockData make(Material m) {
        if (!m.isBlock()) {
            throw new IllegalArgumentException("Cannot get data for not block " + m);
        }
        String n = m.name();
        if (n.endsWith("_DOOR")) {
            return new StandInDoor(m, props("facing=" + H4, "half=lower|upper", "hinge=left|right", "open=" + BOOL,
                    "powered=" + BOOL));
        }
        if (n.endsWith("_TRAPDOOR")) {
            return new TrapDoor(m, props("facing=" + H4, "half=bottom|top", "open=" + BOOL, "powered=" + BOOL,
                    "waterlogged=" + BOOL));
        }
        if (n.endsWith("_WALL_SIGN")) {
            return new WallSign(m, props("facing=" + H4, "waterlogged=" + BOOL));
        }
        if (n.endsWith("_WALL_HANGING_SIGN") || m == Material.LADDER || m == Material.ENDER_CHEST) {
            return new DirectionalWaterlogged(m, props("facing=" + H4, "waterlogged=" + BOOL));
        }
        if (n.endsWith("_HANGING_SIGN")) {
            return new Waterlog(m, props("attached=" + BOOL, "rotation=" + range(0, 15), "waterlogged=" + BOOL));
        }
        // Standing and hanging signs are only Waterlogged here, while Paper's Sign and HangingSign
        // data are also Rotatable, so a cast to Rotatable fails on them in this stub.
        if (n.endsWith("_SIGN")) {
            return new Waterlog(m, props("rotation=" + range(0, 15), "waterlogged=" + BOOL));
        }
        if (m == Material.CHEST || m == Material.TRAPPED_CHEST || n.endsWith("COPPER_CHEST")) {
            return new ChestData(m, props("facing=" + H4, "type=single|left|right", "waterlogged=" + BOOL));
        }
        if (n.endsWith("_BED")) {
            return new BedData(m, props("facing=" + H4, "occupied=" + BOOL, "part=foot|head"));
        }
        if (m == Material.LEVER || n.endsWith("_BUTTON")) {
            return new Switch(m, props("face=wall|floor|ceiling", "facing=" + H4, "powered=" + BOOL));
        }
        if (m == Material.RAIL) {
            return new Rail(m, props("shape=north_south|east_west|ascending_east|ascending_west|ascending_north"
                    + "|ascending_south|south_east|south_west|north_west|north_east", "waterlogged=" + BOOL));
        }
        if (n.endsWith("LANTERN") && m != Material.JACK_O_LANTERN && m != Material.SEA_LANTERN) {
            return new LanternData(m, props("hanging=" + BOOL, "waterlogged=" + BOOL));
        }
        if (n.endsWith("_CHAIN")) {
            return new Chain(m, props("axis=y|x|z", "waterlogged=" + BOOL));
        }
        if (m == Material.NETHER_PORTAL) {
            return new Orient(m, props("axis=x|z"));
        }
        if (n.endsWith("_LOG") || n.endsWith("_WOOD") || n.endsWith("_STEM") || n.endsWith("_HYPHAE")
                || n.endsWith("FROGLIGHT") || n.endsWith("BAMBOO_BLOCK") || n.endsWith("BASALT") && !n.startsWith("SMOOTH")
                || n.endsWith("_PILLAR") || m == Material.BONE_BLOCK || m == Material.HAY_BLOCK || m == Material.DEEPSLATE) {
            return new Orient(m, props("axis=y|x|z"));
        }
        if (m == Material.WATER || m == Material.LAVA) {
            return new Level(m, props("level=" + range(0, 15)));
        }
        if (m == Material.WATER_CAULDRON) {
            return new Level(m, props("level=" + range(1, 3)));
        }
        if (m == Material.LIGHT) {
            return new Light(m, props("level=15|" + range(0, 14), "waterlogged=" + BOOL));
        }
        if (m == Material.BUBBLE_COLUMN) {
            return new Bubbles(m, props("drag=true|false"));
        }
        if (n.endsWith("_STAIRS")) {
            return new Stairs(m, props("facing=" + H4, "half=bottom|top",
                    "shape=straight|inner_left|inner_right|outer_left|outer_right", "waterlogged=" + BOOL));
        }
        if (n.endsWith("_FENCE_GATE")) {
            return new Gate(m, props("facing=" + H4, "in_wall=" + BOOL, "open=" + BOOL, "powered=" + BOOL));
        }
        if (m == Material.SUNFLOWER || m == Material.LILAC || m == Material.ROSE_BUSH || m == Material.PEONY
                || m == Material.TALL_GRASS || m == Material.LARGE_FERN) {
            return new Tall(m, props("half=lower|upper"));
        }
        if (n.endsWith("_SLAB")) {
            return new Waterlog(m, props("type=bottom|top|double", "waterlogged=" + BOOL));
        }
        if (n.endsWith("_FENCE") || n.endsWith("GLASS_PANE") || n.endsWith("_BARS")) {
            return new Waterlog(m, props("east=" + BOOL, "north=" + BOOL, "south=" + BOOL, "waterlogged=" + BOOL,
                    "west=" + BOOL));
        }
        if (n.endsWith("CANDLE")) {
            return new Waterlog(m, props("candles=1|2|3|4", "lit=" + BOOL, "waterlogged=" + BOOL));
        }
        if (m == Material.POINTED_DRIPSTONE) {
            return new Waterlog(m, props("thickness=tip|tip_merge|frustum|middle|base", "vertical_direction=up|down",
                    "waterlogged=" + BOOL));
        }
        if (n.endsWith("COPPER_GRATE")) {
            return new Waterlog(m, props("waterlogged=" + BOOL));
        }
        if (n.endsWith("CAMPFIRE")) {
            return new DirectionalWaterlogged(m, props("facing=" + H4, "lit=true|false", "signal_fire=" + BOOL,
                    "waterlogged=" + BOOL));
        }
        if (m == Material.CHISELED_BOOKSHELF) {
            return new Facing(m, props("facing=" + H4, "slot_0_occupied=" + BOOL, "slot_1_occupied=" + BOOL,
                    "slot_2_occupied=" + BOOL, "slot_3_occupied=" + BOOL, "slot_4_occupied=" + BOOL,
                    "slot_5_occupied=" + BOOL));
        }
        if (m == Material.LECTERN) {
            return new Facing(m, props("facing=" + H4, "has_book=" + BOOL, "powered=" + BOOL));
        }
        // Furnace data here is only Directional, while Paper's furnace data is also Lightable, so
        // a cast to Lightable or Furnace fails in this stub. The plain data further down (redstone
        // lamp, snow, jukebox) likewise lacks Paper's typed interfaces, so its properties can only
        // be read through the text form.
        if (m == Material.FURNACE || m == Material.BLAST_FURNACE || m == Material.SMOKER) {
            return new Facing(m, props("facing=" + H4, "lit=" + BOOL));
        }
        if (m == Material.REDSTONE_WALL_TORCH) {
            return new Facing(m, props("facing=" + H4, "lit=true|false"));
        }
        if (n.endsWith("WALL_TORCH") || n.endsWith("PUMPKIN") || m == Material.JACK_O_LANTERN || n.endsWith("ANVIL")
                || m == Material.LOOM || m == Material.STONECUTTER) {
            return new Facing(m, props("facing=" + H4));
        }
        if (n.endsWith("_WALL_HEAD") || n.endsWith("_WALL_SKULL")) {
            return new Facing(m, props("facing=" + H4, "powered=" + BOOL));
        }
        if (m == Material.END_ROD) {
            return new Facing(m, props("facing=up|down|north|east|south|west"));
        }
        if (m == Material.PISTON || m == Material.STICKY_PISTON) {
            return new Facing(m, props("extended=" + BOOL, "facing=" + F6));
        }
        if (m == Material.OBSERVER) {
            return new Facing(m, props("facing=south|north|east|west|up|down", "powered=" + BOOL));
        }
        if (m == Material.BARREL) {
            return new Facing(m, props("facing=" + F6, "open=" + BOOL));
        }
        if (m == Material.DISPENSER || m == Material.DROPPER) {
            return new Facing(m, props("facing=" + F6, "triggered=" + BOOL));
        }
        if (n.endsWith("COMMAND_BLOCK")) {
            return new Facing(m, props("conditional=" + BOOL, "facing=" + F6));
        }
        if (m == Material.HOPPER) {
            return new Facing(m, props("enabled=true|false", "facing=down|north|south|west|east"));
        }
        if (m == Material.REDSTONE_LAMP) {
            return new StandInBlockData(m, props("lit=" + BOOL));
        }
        if (n.endsWith("COPPER_BULB")) {
            return new StandInBlockData(m, props("lit=" + BOOL, "powered=" + BOOL));
        }
        if (m == Material.REDSTONE_TORCH) {
            return new StandInBlockData(m, props("lit=true|false"));
        }
        if (m == Material.JUKEBOX) {
            return new StandInBlockData(m, props("has_record=" + BOOL));
        }
        if (m == Material.SNOW) {
            return new StandInBlockData(m, props("layers=" + range(1, 8)));
        }
        // Any material not matched above gets no properties, though many have some in Minecraft
        // (wheat's age, a leaf block's distance and persistent). So parse rejects those states,
        // and getAsString gives only the name.
        return new StandInBlockData(m, Map.of());
    }

    /** Properties from "name=v1|v2|..." specs, the first value being the default. */
    private static Map<String, List<String>> props(String... specs) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (String spec : specs) {
            String[] kv = spec.split("=", 2);
            out.put(kv[0], List.of(kv[1].split("\\|")));
        }
        return Collections.unmodifiableMap(out);
    }

    private static String range(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++) {
            sb.append(i == from ? "" : "|").append(i);
        }
        return sb.toString();
    }

    String get(String key) {
        String v = values.get(key);
        if (v == null) {
            throw new IllegalArgumentException(material + " has no property " + key);
        }
        return v;
    }

    void put(String key, String value) {
        List<String> allowed = schema.get(key);
        String v = value.toLowerCase(Locale.ROOT);
        if (allowed == null || !allowed.contains(v)) {
            throw new IllegalArgumentException("Invalid " + key + "=" + value + " for " + material);
        }
        values.put(key, v);
    }

    boolean has(String key) {
        return values.containsKey(key);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        StringBuilder sb = new StringBuilder(material.getKey().toString());
        if (!values.isEmpty()) {
            sb.append('[');
            values.forEach((k, v) -> sb.append(k).append('=').append(v).append(','));
            sb.setCharAt(sb.length() - 1, ']');
        }
        return sb.toString();
    }

    @Override
    public boolean isFaceSturdy(BlockFace face, BlockSupport support) {
        String n = material.name();
        if (material.isOccluding() || n.endsWith("GLASS") || n.endsWith("_LEAVES") || n.endsWith("COPPER_GRATE")
                || material == Material.ICE) {
            return true;
        }
        if (n.endsWith("_SLAB") || n.endsWith("_STAIRS")) {
            String half = values.getOrDefault("half", values.get("type"));
            return "double".equals(half) || face == (half.equals("top") ? BlockFace.UP : BlockFace.DOWN);
        }
        return false;
    }

    @Override
    public int getLightEmission() {
        return emission();
    }

    /** The block light the block gives. */
    int emission() {
        if (material == Material.LIGHT) {
            return Integer.parseInt(get("level"));
        }
        if (has("lit") && get("lit").equals("false")) {
            return 0;
        }
        // A lit furnace, smoker or blast furnace gives 0 here because none of them is in LIGHT,
        // while in Minecraft each gives 13.
        return LIGHT.getOrDefault(material, 0) * (has("candles") ? Integer.parseInt(get("candles")) : 1);
    }

    // Typed accessors (each interface below exposes the ones of its block kind).

    public BlockFace getFacing() {
        return BlockFace.valueOf(get("facing").toUpperCase(Locale.ROOT));
    }

    public void setFacing(BlockFace facing) {
        put("facing", lower(facing));
    }

    public Bisected.Half getHalf() {
        String h = get("half");
        return h.equals("upper") || h.equals("top") ? Bisected.Half.TOP : Bisected.Half.BOTTOM;
    }

    public void setHalf(Bisected.Half half) {
        boolean door = schema.get("half") != null && schema.get("half").contains("upper");
        put("half", half == Bisected.Half.TOP ? (door ? "upper" : "top") : (door ? "lower" : "bottom"));
    }

    public boolean isOpen() {
        return Boolean.parseBoolean(get("open"));
    }

    public void setOpen(boolean open) {
        put("open", String.valueOf(open));
    }

    public void setPowered(boolean powered) {
        put("powered", String.valueOf(powered));
    }

    public void setWaterlogged(boolean waterlogged) {
        put("waterlogged", String.valueOf(waterlogged));
    }

    public void setLevel(int level) {
        put("level", String.valueOf(level));
    }

    public Axis getAxis() {
        return Axis.valueOf(get("axis").toUpperCase(Locale.ROOT));
    }

    public void setAxis(Axis axis) {
        put("axis", lower(axis));
    }

    public boolean isHanging() {
        return Boolean.parseBoolean(get("hanging"));
    }

    public void setHinge(Door.Hinge hinge) {
        put("hinge", lower(hinge));
    }

    public void setPart(Bed.Part part) {
        put("part", lower(part));
    }

    public void setType(Chest.Type type) {
        put("type", lower(type));
    }

    public void setShape(org.bukkit.block.data.Rail.Shape shape) {
        put("shape", lower(shape));
    }

    public void setDrag(boolean drag) {
        put("drag", String.valueOf(drag));
    }

    public void setAttachedFace(FaceAttachable.AttachedFace face) {
        put("face", lower(face));
    }

    @Override
    public StandInBlockData clone() {
        try {
            StandInBlockData copy = (StandInBlockData) super.clone();
            copy.values = new TreeMap<>(values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlockData d && d.material == material && d.values.equals(values);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    static String lower(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT);
    }

    static final class TrapDoor extends StandInBlockData implements org.bukkit.block.data.type.TrapDoor {
        TrapDoor(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class WallSign extends StandInBlockData implements org.bukkit.block.data.type.WallSign {
        WallSign(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class ChestData extends StandInBlockData implements Chest {
        ChestData(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class BedData extends StandInBlockData implements Bed {
        BedData(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class Switch extends StandInBlockData implements org.bukkit.block.data.type.Switch {
        Switch(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class Rail extends StandInBlockData implements org.bukkit.block.data.Rail {
        Rail(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class LanternData extends StandInBlockData implements Lantern {
        LanternData(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class Orient extends StandInBlockData implements Orientable {
        Orient(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class Chain extends StandInBlockData implements Orientable, Waterlogged {
        Chain(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class Level extends StandInBlockData implements Levelled {
        Level(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class Light extends StandInBlockData implements Levelled, Waterlogged {
        Light(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class Bubbles extends StandInBlockData implements org.bukkit.block.data.type.BubbleColumn {
        Bubbles(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class Facing extends StandInBlockData implements Directional {
        Facing(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class DirectionalWaterlogged extends StandInBlockData implements Directional, Waterlogged {
        DirectionalWaterlogged(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class Waterlog extends StandInBlockData implements Waterlogged {
        Waterlog(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class Stairs extends StandInBlockData implements Bisected, Directional, Waterlogged {
        Stairs(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class Tall extends StandInBlockData implements Bisected {
        Tall(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }

    static final class Gate extends StandInBlockData implements Directional, Openable, Powerable {
        Gate(Material m, Map<String, List<String>> schema) {
            super(m, schema);
        }
    }
}
