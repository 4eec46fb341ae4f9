// Stand-in for the Paper server API: items to bytes and back (ItemStack.serializeItemsAsBytes), data included.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.RecordComponent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;

/**
 * A tagged binary form: each item is its material, amount, data components and persistent data; values are
 * written by kind (numbers, texts, components with their style, keys, items, lists, maps, enums, records).
 */
public final class StandInItemBytes {

    private static final int MAGIC = 0x42524B31;

    private StandInItemBytes() {
    }

    public static byte[] write(ItemStack[] items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Unlike Paper, which writes the items as compressed NBT tagged with a data version
            // and upgrades older data on reading, this stub writes its own tagged format behind a
            // fixed marker with no version conversion, so bytes from one cannot be read by the
            // other.
            out.writeInt(MAGIC);
            out.writeInt(items.length);
            for (ItemStack item : items) {
                item(out, item);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack[] read(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("Not serialized items");
            }
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = item(in);
            }
            return items;
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable items", e);
        }
    }

    private static void item(DataOutputStream out, ItemStack item) throws IOException {
        if (item == null || item.isEmpty()) {
            out.writeBoolean(false);
            return;
        }
        out.writeBoolean(true);
        string(out, item.getType().name());
        out.writeInt(item.getAmount());
        StandInItemMeta meta = (StandInItemMeta) item.getItemMeta();
        out.writeInt(meta.components.size());
        for (Map.Entry<String, Object> e : meta.components.entrySet()) {
            string(out, e.getKey());
            value(out, e.getValue());
        }
        Map<NamespacedKey, Object> data = meta.data.entries();
        out.writeInt(data.size());
        for (Map.Entry<NamespacedKey, Object> e : data.entrySet()) {
            string(out, e.getKey().asString());
            value(out, e.getValue());
        }
    }

    private static ItemStack item(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return ItemStack.empty();
        }
        Material type = Material.getMaterial(string(in));
        int amount = in.readInt();
        StandInItemMeta meta = StandInItemMeta.of(type == null ? Material.STONE : type);
        for (int n = in.readInt(); n > 0; n--) {
            meta.put(string(in), value(in));
        }
        for (int n = in.readInt(); n > 0; n--) {
            meta.data.putRaw(NamespacedKey.fromString(string(in)), value(in));
        }
        if (type == null) {
            return ItemStack.empty();
        }
        ItemStack item = new ItemStack(type, amount);
        item.setItemMeta(meta);
        return item;
    }

    private static void value(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(0);
        } else if (v instanceof Boolean b) {
            out.writeByte(1);
            out.writeBoolean(b);
        } else if (v instanceof Byte b) {
            out.writeByte(2);
            out.writeByte(b);
        } else if (v instanceof Short s) {
            out.writeByte(3);
            out.writeShort(s);
        } else if (v instanceof Integer i) {
            out.writeByte(4);
            out.writeInt(i);
        } else if (v instanceof Long l) {
            out.writeByte(5);
            out.writeLong(l);
        } else if (v instanceof Float f) {
            out.writeByte(6);
            out.writeFloat(f);
        } else if (v instanceof Double d) {
            out.writeByte(7);
            out.writeDouble(d);
        } else if (v instanceof String s) {
            out.writeByte(8);
            string(out, s);
        } else if (v instanceof byte[] b) {
            out.writeByte(9);
            out.writeInt(b.length);
            out.write(b);
        } else if (v instanceof int[] a) {
            out.writeByte(10);
            out.writeInt(a.length);
            for (int i : a) {
                out.writeInt(i);
            }
        } else if (v instanceof long[] a) {
            out.writeByte(11);
            out.writeInt(a.length);
            for (long l : a) {
                out.writeLong(l);
            }
        } else if (v instanceof Component c) {
            out.writeByte(12);
            component(out, c);
        } else if (v instanceof NamespacedKey k) {
            out.writeByte(14);
            string(out, k.asString());
        } else if (v instanceof Key k) {
            out.writeByte(13);
            string(out, k.asString());
        } else if (v instanceof ItemStack item) {
            out.writeByte(15);
            item(out, item);
        } else if (v instanceof List<?> list) {
            out.writeByte(16);
            out.writeInt(list.size());
            for (Object o : list) {
                value(out, o);
            }
        } else if (v instanceof Map<?, ?> map) {
            out.writeByte(17);
            out.writeInt(map.size());
            for (Map.Entry<?, ?> e : map.entrySet()) {
                value(out, e.getKey());
                value(out, e.getValue());
            }
        } else if (v instanceof Enum<?> e) {
            out.writeByte(18);
            string(out, e.getDeclaringClass().getName());
            string(out, e.name());
        } else if (v.getClass().isRecord()) {
            out.writeByte(19);
            string(out, v.getClass().getName());
            RecordComponent[] parts = v.getClass().getRecordComponents();
            for (RecordComponent part : parts) {
                try {
                    part.getAccessor().setAccessible(true);
                    value(out, part.getAccessor().invoke(v));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        } else if (v instanceof Color c) {
            out.writeByte(20);
            out.writeInt(c.asARGB());
        } else if (v instanceof Enchantment e) {
            out.writeByte(21);
            string(out, e.getKey().asString());
        } else if (v instanceof UUID id) {
            out.writeByte(22);
            out.writeLong(id.getMostSignificantBits());
            out.writeLong(id.getLeastSignificantBits());
        } else if (v instanceof Serializable s) {
            out.writeByte(23);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream o = new ObjectOutputStream(bytes)) {
                o.writeObject(s);
            }
            out.writeInt(bytes.size());
            out.write(bytes.toByteArray());
        } else {
            throw new IllegalArgumentException("Can't write item data of " + v.getClass().getName());
        }
    }

    private static Object value(DataInputStream in) throws IOException {
        int kind = in.readByte();
        switch (kind) {
            case 0:
                return null;
            case 1:
                return in.readBoolean();
            case 2:
                return in.readByte();
            case 3:
                return in.readShort();
            case 4:
                return in.readInt();
            case 5:
                return in.readLong();
            case 6:
                return in.readFloat();
            case 7:
                return in.readDouble();
            case 8:
                return string(in);
            case 9: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            }
            case 10: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return a;
            }
            case 11: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                return a;
            }
            case 12:
                return component(in);
            case 13:
                return Key.key(string(in));
            case 14:
                return NamespacedKey.fromString(string(in));
            case 15:
                return item(in);
            case 16: {
                List<Object> list = new ArrayList<>();
                for (int n = in.readInt(); n > 0; n--) {
                    list.add(value(in));
                }
                return Collections.unmodifiableList(list);
            }
            case 17: {
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int n = in.readInt(); n > 0; n--) {
                    map.put(value(in), value(in));
                }
                return Collections.unmodifiableMap(map);
            }
            case 18:
                return constant(string(in), string(in));
            case 19:
                return record(in, string(in));
            case 20: {
                int argb = in.readInt();
                return Color.fromARGB(argb >>> 24, argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF);
            }
            case 21: {
                String key = string(in);
                for (Enchantment e : Registry.ENCHANTMENT) {
                    if (e.getKey().asString().equals(key)) {
                        return e;
                    }
                }
                return null;
            }
            case 22:
                return new UUID(in.readLong(), in.readLong());
            case 23: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                try (ObjectInputStream o = new ObjectInputStream(new ByteArrayInputStream(b))) {
                    return o.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
            }
            default:
                throw new IOException("Unknown item data kind " + kind);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object constant(String type, String name) throws IOException {
        try {
            return Enum.valueOf((Class<? extends Enum>) Class.forName(type), name);
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private static Object record(DataInputStream in, String type) throws IOException {
        try {
            Class<?> c = Class.forName(type);
            RecordComponent[] parts = c.getRecordComponents();
            Class<?>[] types = new Class<?>[parts.length];
            Object[] args = new Object[parts.length];
            for (int i = 0; i < parts.length; i++) {
                types[i] = parts[i].getType();
                args[i] = value(in);
            }
            Constructor<?> make = c.getDeclaredConstructor(types);
            make.setAccessible(true);
            return make.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private static void component(DataOutputStream out, Component c) throws IOException {
        if (c instanceof TranslatableComponent t) {
            out.writeByte(1);
            string(out, t.key());
            out.writeInt(t.arguments().size());
            for (ComponentLike arg : t.arguments()) {
                component(out, arg.asComponent());
            }
        } else {
            out.writeByte(0);
            string(out, c instanceof TextComponent t ? t.content() : "");
        }
        Style style = c.style();
        out.writeBoolean(style.color() != null);
        if (style.color() != null) {
            out.writeInt(style.color().value());
        }
        for (TextDecoration d : TextDecoration.values()) {
            out.writeByte(style.decoration(d).ordinal());
        }
        string(out, style.font() == null ? "" : style.font().asString());
        string(out, style.insertion() == null ? "" : style.insertion());
        out.writeInt(c.children().size());
        for (Component child : c.children()) {
            component(out, child);
        }
    }

    private static Component component(DataInputStream in) throws IOException {
        int kind = in.readByte();
        String text = string(in);
        List<Component> args = new ArrayList<>();
        if (kind == 1) {
            for (int n = in.readInt(); n > 0; n--) {
                args.add(component(in));
            }
        }
        Style.Builder style = Style.style();
        if (in.readBoolean()) {
            int rgb = in.readInt();
            NamedTextColor named = NamedTextColor.namedColor(rgb);
            style.color(named != null ? named : TextColor.color(rgb));
        }
        for (TextDecoration d : TextDecoration.values()) {
            style.decoration(d, TextDecoration.State.values()[in.readByte()]);
        }
        String font = string(in);
        if (!font.isEmpty()) {
            style.font(Key.key(font));
        }
        String insertion = string(in);
        if (!insertion.isEmpty()) {
            style.insertion(insertion);
        }
        List<Component> children = new ArrayList<>();
        for (int n = in.readInt(); n > 0; n--) {
            children.add(component(in));
        }
        Component base = kind == 1 ? Component.translatable(text, args) : Component.text(text);
        return base.style(style.build()).children(children);
    }

    private static void string(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String string(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
