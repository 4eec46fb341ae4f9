// Stand-in for the Paper server API: the values of item data components, their builders, and registry keys and sets.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.block.BlockPredicate;
import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.item.BundleContents;
import io.papermc.paper.datacomponent.item.Consumable;
import io.papermc.paper.datacomponent.item.Equippable;
import io.papermc.paper.datacomponent.item.FoodProperties;
import io.papermc.paper.datacomponent.item.ItemAdventurePredicate;
import io.papermc.paper.datacomponent.item.ItemContainerContents;
import io.papermc.paper.datacomponent.item.ItemLore;
import io.papermc.paper.datacomponent.item.ResolvableProfile;
import io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.TypedKey;
import io.papermc.paper.registry.set.RegistryKeySet;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** The values are immutable records (items inside are kept as copies), so item copies can share them. */
public final class StandInItemComponents {

    private StandInItemComponents() {
    }

    public static <T> DataComponentType.Valued<T> type(String key) {
        return new ComponentType<>(NamespacedKey.minecraft(key));
    }

    /** Copies of the items, empty ones kept (a container's slots keep their places). */
    public static List<ItemStack> copies(List<ItemStack> items) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack item : items) {
            out.add(item == null ? ItemStack.empty() : item.clone());
        }
        return List.copyOf(out);
    }

    record ComponentType<T>(NamespacedKey key) implements DataComponentType.Valued<T> {
        @Override
        public NamespacedKey getKey() {
            return key;
        }
    }

    public record Bundle(List<ItemStack> items) implements BundleContents {
        @Override
        public List<ItemStack> contents() {
            return copies(items);
        }
    }

    public record Container(List<ItemStack> items) implements ItemContainerContents {
        @Override
        public List<ItemStack> contents() {
            return copies(items);
        }
    }

    public record Lore(List<Component> lines) implements ItemLore {
        public Lore {
            lines = List.copyOf(lines);
        }
    }

    public record Profile(PlayerProfile profile) implements ResolvableProfile {
    }

    record Food(int nutrition, float saturation, boolean canAlwaysEat) implements FoodProperties {
    }

    record ConsumableData(float consumeSeconds, ItemUseAnimation animation, boolean hasConsumeParticles)
            implements Consumable {
    }

    record EquippableData(EquipmentSlot slot, Key equipSound, Key cameraOverlay, boolean dispensable,
                          boolean swappable, boolean damageOnHurt, boolean equipOnInteract) implements Equippable {
    }

    record AdventurePredicate(List<BlockPredicate> predicates) implements ItemAdventurePredicate {
    }

    record Blocks(RegistryKeySet<BlockType> blocks) implements BlockPredicate {
    }

    public record RegistryName<T>(String name) implements RegistryKey<T> {
    }

    public record Typed<T>(Key key, RegistryKey<T> registryKey) implements TypedKey<T> {
    }

    public record KeySet<T>(RegistryKey<T> registryKey, List<TypedKey<T>> values) implements RegistryKeySet<T> {
    }

    public static final class FoodBuilder implements FoodProperties.Builder {
        private int nutrition;
        private float saturation;
        private boolean canAlwaysEat;

        @Override
        public FoodProperties.Builder canAlwaysEat(boolean canAlwaysEat) {
            this.canAlwaysEat = canAlwaysEat;
            return this;
        }

        @Override
        public FoodProperties.Builder nutrition(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        @Override
        public FoodProperties.Builder saturation(float saturation) {
            this.saturation = saturation;
            return this;
        }

        @Override
        public FoodProperties build() {
            return new Food(nutrition, saturation, canAlwaysEat);
        }
    }

    public static final class ConsumableBuilder implements Consumable.Builder {
        private float seconds = 1.6f;
        private ItemUseAnimation animation = ItemUseAnimation.EAT;
        private boolean particles = true;

        @Override
        public Consumable.Builder animation(ItemUseAnimation animation) {
            this.animation = animation;
            return this;
        }

        @Override
        public Consumable.Builder consumeSeconds(float seconds) {
            this.seconds = seconds;
            return this;
        }

        @Override
        public Consumable.Builder hasConsumeParticles(boolean hasConsumeParticles) {
            this.particles = hasConsumeParticles;
            return this;
        }

        @Override
        public Consumable build() {
            return new ConsumableData(seconds, animation, particles);
        }
    }

    public static final class EquippableBuilder implements Equippable.Builder {
        private final EquipmentSlot slot;
        private Key equipSound = Key.key("minecraft", "item.armor.equip_generic");
        private Key cameraOverlay;
        private boolean dispensable = true;
        private boolean swappable = true;
        private boolean damageOnHurt = true;
        private boolean equipOnInteract;

        public EquippableBuilder(EquipmentSlot slot) {
            this.slot = slot;
        }

        @Override
        public Equippable.Builder cameraOverlay(Key overlay) {
            this.cameraOverlay = overlay;
            return this;
        }

        @Override
        public Equippable.Builder damageOnHurt(boolean damage) {
            this.damageOnHurt = damage;
            return this;
        }

        @Override
        public Equippable.Builder dispensable(boolean dispensable) {
            this.dispensable = dispensable;
            return this;
        }

        @Override
        public Equippable.Builder equipOnInteract(boolean equip) {
            this.equipOnInteract = equip;
            return this;
        }

        @Override
        public Equippable.Builder equipSound(Key sound) {
            this.equipSound = sound;
            return this;
        }

        @Override
        public Equippable.Builder swappable(boolean swappable) {
            this.swappable = swappable;
            return this;
        }

        @Override
        public Equippable build() {
            return new EquippableData(slot, equipSound, cameraOverlay, dispensable, swappable, damageOnHurt,
                    equipOnInteract);
        }
    }

    public static final class PredicateBuilder implements ItemAdventurePredicate.Builder {
        private final List<BlockPredicate> predicates = new ArrayList<>();

        @Override
        public ItemAdventurePredicate.Builder addPredicate(BlockPredicate predicate) {
            predicates.add(predicate);
            return this;
        }

        @Override
        public ItemAdventurePredicate build() {
            return new AdventurePredicate(List.copyOf(predicates));
        }
    }

    public static final class BlockPredicateBuilder implements BlockPredicate.Builder {
        private RegistryKeySet<BlockType> blocks;

        @Override
        public BlockPredicate.Builder blocks(RegistryKeySet<BlockType> blocks) {
            this.blocks = blocks;
            return this;
        }

        @Override
        public BlockPredicate build() {
            return new Blocks(blocks);
        }
    }
}
