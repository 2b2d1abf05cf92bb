// Stand-in for Minecraft's ItemStack: an item, a count and its data components, saved to NBT as
// {id, count, components}.
package net.minecraft.world.item;

import com.mojang.authlib.properties.PropertyMap;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? Items.AIR : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /**
     * This reads only the item's default here, while the game's stack takes the limit from its max
     * stack size component.
     */
    public int getMaxStackSize() {
        return item.getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        return (T) components.get(type);
    }

    public <T> T set(DataComponentType<T> type, T value) {
        T old = get(type);
        if (value == null) components.remove(type);
        else components.put(type, value);
        return old;
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    /** The stack as NBT; an empty stack saves as an empty compound. */
    public Tag saveOptional(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (isEmpty()) return tag;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        // Only the custom name, lore and profile are written here, with each text as its plain
        // string, while the game's codec saves every component with its full text.
        CompoundTag comps = new CompoundTag();
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) comps.putString(DataComponents.CUSTOM_NAME.id(), name.getString());
        ItemLore lore = get(DataComponents.LORE);
        if (lore != null) {
            ListTag lines = new ListTag();
            lore.lines().forEach(line -> lines.add(StringTag.valueOf(line.getString())));
            comps.put(DataComponents.LORE.id(), lines);
        }
        ResolvableProfile profile = get(DataComponents.PROFILE);
        if (profile != null) {
            CompoundTag p = new CompoundTag();
            profile.name().ifPresent(n -> p.putString("name", n));
            profile.id().ifPresent(id -> p.putUUID("id", id));
            comps.put(DataComponents.PROFILE.id(), p);
        }
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    /** Reads a stack saved by {@link #saveOptional}; empty for an empty compound or an unknown id. */
    public static ItemStack parseOptional(HolderLookup.Provider provider, CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return EMPTY;
        ResourceLocation id = ResourceLocation.parse(tag.getString("id"));
        if (!BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag comps = tag.getCompound("components");
        if (comps.contains(DataComponents.CUSTOM_NAME.id())) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(comps.getString(DataComponents.CUSTOM_NAME.id())));
        }
        if (comps.contains(DataComponents.LORE.id())) {
            ListTag lines = comps.getList(DataComponents.LORE.id(), Tag.TAG_STRING);
            List<Component> lore = new ArrayList<>();
            for (int i = 0; i < lines.size(); i++) lore.add(Component.literal(lines.getString(i)));
            stack.set(DataComponents.LORE, new ItemLore(lore));
        }
        if (comps.contains(DataComponents.PROFILE.id())) {
            CompoundTag p = comps.getCompound(DataComponents.PROFILE.id());
            stack.set(DataComponents.PROFILE, new ResolvableProfile(
                    p.contains("name") ? Optional.of(p.getString("name")) : Optional.empty(),
                    p.hasUUID("id") ? Optional.of(p.getUUID("id")) : Optional.empty(), new PropertyMap()));
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }
}
