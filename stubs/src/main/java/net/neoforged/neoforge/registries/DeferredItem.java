// Stand-in for NeoForge's DeferredItem: an item that exists once its registry has been filled.
package net.neoforged.neoforge.registries;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

import java.util.function.Supplier;

public class DeferredItem<T extends Item> implements Supplier<T>, ItemLike {
    private final String name;
    T value;

    DeferredItem(String name) {
        this.name = name;
    }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry object not present: " + name);
        return value;
    }

    @Override
    public Item asItem() {
        return get();
    }
}
