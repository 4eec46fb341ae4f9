// Stand-in for the Paper server API: item metas: an item's data components and persistent data, with the typed
// views of books, heads, potions, dyed leather and enchanted books.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.datacomponent.DataComponentType;
import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionType;

/**
 * Components are kept by key ("minecraft:lore", ...) with immutable values; what is not set falls back on the
 * material's defaults (stack size, durability). Every meta is Damageable, as on Paper.
 */
public class StandInItemMeta implements Damageable {

    static final String CUSTOM_NAME = "minecraft:custom_name";
    static final String LORE = "minecraft:lore";
    static final String DAMAGE = "minecraft:damage";
    static final String MAX_DAMAGE = "minecraft:max_damage";
    static final String MAX_STACK_SIZE = "minecraft:max_stack_size";

    final Material type;
    final Map<String, Object> components = new LinkedHashMap<>();
    StandInDataContainer data = new StandInDataContainer();

    StandInItemMeta(Material type) {
        this.type = type;
    }

    /** An empty meta of the kind the material has. */
    public static StandInItemMeta of(Material type) {
        String n = type.name();
        if (type == Material.WRITTEN_BOOK || type == Material.WRITABLE_BOOK) {
            return new Book(type);
        }
        if (n.endsWith("_HEAD") || n.endsWith("_SKULL")) {
            return new Skull(type);
        }
        if (n.endsWith("POTION") || type == Material.TIPPED_ARROW) {
            return new Potion(type);
        }
        if (n.startsWith("LEATHER_")) {
            return new Leather(type);
        }
        if (type == Material.ENCHANTED_BOOK) {
            return new StoredEnchantments(type);
        }
        // Every other material gets the plain meta in this stub, while Paper gives further kinds,
        // such as a MapMeta for a filled map or a FireworkMeta for a firework rocket.
        return new StandInItemMeta(type);
    }

    public StandInItemMeta copy() {
        StandInItemMeta copy = of(type);
        copy.copyFrom(this);
        return copy;
    }

    /** Takes over the components and persistent data of another meta. */
    public void copyFrom(StandInItemMeta other) {
        components.clear();
        components.putAll(other.components);
        data = other.data.copy();
    }

    /** The component's value: the one set, else the material's default, else null. */
    @SuppressWarnings("unchecked")
    public <T> T component(DataComponentType.Valued<T> kind) {
        String key = kind.getKey().asString();
        Object v = components.get(key);
        if (v == null) {
            v = switch (key) {
                case MAX_STACK_SIZE -> type.getMaxStackSize();
                case MAX_DAMAGE -> type.getMaxDurability() > 0 ? (Object) (int) type.getMaxDurability() : null;
                case DAMAGE -> type.getMaxDurability() > 0 ? (Object) 0 : null;
                default -> null;
            };
        }
        return (T) v;
    }

    public void put(String key, Object value) {
        components.put(key, value);
    }

    public void remove(String key) {
        components.remove(key);
    }

    /** Nothing set: the item is just its material. */
    public boolean isPlain() {
        return components.isEmpty() && data.isEmpty();
    }

    void set(String key, Object value) {
        if (value == null) {
            components.remove(key);
        } else {
            components.put(key, value);
        }
    }

    @Override
    public void displayName(Component displayName) {
        set(CUSTOM_NAME, displayName);
    }

    @Override
    public void customName(Component customName) {
        set(CUSTOM_NAME, customName);
    }

    @Override
    public List<Component> lore() {
        return components.get(LORE) instanceof StandInItemComponents.Lore l ? new ArrayList<>(l.lines()) : null;
    }

    @Override
    public void lore(List<? extends Component> lore) {
        set(LORE, lore == null || lore.isEmpty() ? null : new StandInItemComponents.Lore(new ArrayList<>(lore)));
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public int getDamage() {
        return components.get(DAMAGE) instanceof Integer d ? d : 0;
    }

    @Override
    public void setDamage(int damage) {
        set(DAMAGE, damage == 0 ? null : damage);
    }

    @Override
    public boolean hasMaxDamage() {
        return components.containsKey(MAX_DAMAGE) || type.getMaxDurability() > 0;
    }

    @Override
    public int getMaxDamage() {
        if (!hasMaxDamage()) {
            throw new IllegalStateException("The item has no max damage");
        }
        return components.get(MAX_DAMAGE) instanceof Integer m ? m : type.getMaxDurability();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && m.components.equals(components) && m.data.equals(data);
    }

    @Override
    public int hashCode() {
        return components.hashCode() * 31 + data.hashCode();
    }

    @Override
    public String toString() {
        return components + (data.isEmpty() ? "" : " " + data);
    }

    /** Title, author and pages of a book. */
    record BookContent(String title, String author, List<Component> pages) {
    }

    /** The base potion and the colour of a potion. */
    record PotionContents(PotionType base, Color color) {
    }

    static final class Book extends StandInItemMeta implements BookMeta {

        Book(Material type) {
            super(type);
        }

        private String key() {
            return type == Material.WRITTEN_BOOK ? "minecraft:written_book_content" : "minecraft:writable_book_content";
        }

        private BookContent content() {
            return components.get(key()) instanceof BookContent c ? c : new BookContent(null, null, List.of());
        }

        @Override
        public boolean setTitle(String title) {
            if (title != null && title.length() > 32) {
                return false;
            }
            BookContent c = content();
            put(key(), new BookContent(title, c.author(), c.pages()));
            return true;
        }

        @Override
        public void setAuthor(String author) {
            BookContent c = content();
            put(key(), new BookContent(c.title(), author, c.pages()));
        }

        @Override
        public void addPages(Component... pages) {
            BookContent c = content();
            List<Component> all = new ArrayList<>(c.pages());
            Collections.addAll(all, pages);
            put(key(), new BookContent(c.title(), c.author(), List.copyOf(all)));
        }
    }

    static final class Skull extends StandInItemMeta implements SkullMeta {

        Skull(Material type) {
            super(type);
        }

        @Override
        public void setPlayerProfile(PlayerProfile profile) {
            set("minecraft:profile", profile == null ? null : new StandInItemComponents.Profile(profile));
        }
    }

    static final class Potion extends StandInItemMeta implements PotionMeta {

        Potion(Material type) {
            super(type);
        }

        private PotionContents contents() {
            return components.get("minecraft:potion_contents") instanceof PotionContents p ? p
                    : new PotionContents(null, null);
        }

        @Override
        public void setBasePotionType(PotionType potionType) {
            put("minecraft:potion_contents", new PotionContents(potionType, contents().color()));
        }

        @Override
        public void setColor(Color color) {
            put("minecraft:potion_contents", new PotionContents(contents().base(), color));
        }
    }

    static final class Leather extends StandInItemMeta implements LeatherArmorMeta {

        Leather(Material type) {
            super(type);
        }

        @Override
        public void setColor(Color color) {
            set("minecraft:dyed_color", color);
        }
    }

    static final class StoredEnchantments extends StandInItemMeta implements EnchantmentStorageMeta {

        StoredEnchantments(Material type) {
            super(type);
        }

        @Override
        @SuppressWarnings("unchecked")
        public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
            if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
                return false;
            }
            Map<Enchantment, Integer> stored = new LinkedHashMap<>();
            if (components.get("minecraft:stored_enchantments") instanceof Map<?, ?> m) {
                stored.putAll((Map<Enchantment, Integer>) m);
            }
            Integer before = stored.put(enchantment, level);
            put("minecraft:stored_enchantments", Collections.unmodifiableMap(stored));
            return before == null || before != level;
        }
    }
}
