// Stand-in for the Paper server API: org.bukkit.inventory.ItemStack, a type, an amount and the item's data.
package org.bukkit.inventory;

import java.util.Collection;
import java.util.function.Consumer;

import io.papermc.paper.datacomponent.DataComponentHolder;
import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.persistence.PersistentDataContainerView;
import io.papermc.paper.persistence.PersistentDataViewHolder;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandInItemBytes;
import standin.StandInItemMeta;

public class ItemStack implements Cloneable, PersistentDataViewHolder, DataComponentHolder {

    private final Material type;
    private int amount;
    /** The item's data: components and persistent data; getItemMeta() hands out copies of it. */
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        this.meta = StandInItemMeta.of(type);
    }

    /** An empty stack (air, amount 0). */
    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public static byte[] serializeItemsAsBytes(Collection<ItemStack> items) {
        return StandInItemBytes.write(items.toArray(new ItemStack[0]));
    }

    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        return StandInItemBytes.write(items);
    }

    /** Empty slots come back as empty stacks. */
    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        return StandInItemBytes.read(bytes);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public int getMaxStackSize() {
        Integer max = getData(io.papermc.paper.datacomponent.DataComponentTypes.MAX_STACK_SIZE);
        return max == null ? type.getMaxStackSize() : max;
    }

    /** A copy of the item's data, or null for air. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : meta.copy();
    }

    /**
     * Paper returns false for meta that does not suit the item's type, but this stub makes no such
     * check. Meta of any class other than this stub's own throws ClassCastException here.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) {
            return false;
        }
        StandInItemMeta fresh = StandInItemMeta.of(type);
        if (itemMeta != null) {
            fresh.copyFrom((StandInItemMeta) itemMeta);
        }
        meta = fresh;
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        return editMeta(ItemMeta.class, consumer);
    }

    public <M extends ItemMeta> boolean editMeta(Class<M> metaClass, Consumer<? super M> consumer) {
        ItemMeta m = getItemMeta();
        if (!metaClass.isInstance(m)) {
            return false;
        }
        consumer.accept(metaClass.cast(m));
        return setItemMeta(m);
    }

    @Override
    public PersistentDataContainerView getPersistentDataContainer() {
        return meta.getPersistentDataContainer();
    }

    @Override
    public <T> T getData(DataComponentType.Valued<T> dataType) {
        return meta.component(dataType);
    }

    @Override
    public <T> void setData(DataComponentType.Valued<T> dataType, T value) {
        if (value == null) {
            throw new IllegalArgumentException("A component value can't be null");
        }
        if (!type.isAir()) {
            meta.put(dataType.getKey().asString(), value);
        }
    }

    @Override
    public void resetData(DataComponentType dataType) {
        meta.remove(dataType.getKey().asString());
    }

    /** Same type and same data; the amounts may differ. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == this) {
            return true;
        }
        if (stack == null) {
            return false;
        }
        if (isEmpty() || stack.isEmpty()) {
            return isEmpty() && stack.isEmpty();
        }
        return type == stack.type && meta.equals(stack.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && (isEmpty() && s.isEmpty() || amount == s.amount && isSimilar(s));
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : (type.hashCode() * 31 + amount) * 31 + meta.hashCode();
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta.isPlain() ? "" : ", " + meta) + "}";
    }
}
