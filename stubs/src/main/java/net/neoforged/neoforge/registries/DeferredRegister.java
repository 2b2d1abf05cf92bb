// Stand-in for NeoForge's DeferredRegister: entries created and registered during RegisterEvent.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class DeferredRegister<T> {
    protected final String namespace;
    protected final List<Runnable> registrations = new ArrayList<>();

    protected DeferredRegister(String namespace) {
        this.namespace = namespace;
    }

    public static Items createItems(String modid) {
        return new Items(modid);
    }

    public void register(IEventBus modBus) {
        modBus.addListener(RegisterEvent.class, event -> {
            if (event.getRegistryKey() == Registries.ITEM) registrations.forEach(Runnable::run);
        });
    }

    public static class Items extends DeferredRegister<Item> {
        Items(String namespace) {
            super(namespace);
        }

        /**
         * An item added after the item RegisterEvent never gets registered here, and its holder
         * stays empty; NeoForge throws on such a late call.
         */
        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> factory, Item.Properties properties) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
            DeferredItem<I> holder = new DeferredItem<>(id.toString());
            registrations.add(() -> holder.value = BuiltInRegistries.ITEM.register(id, factory.apply(properties)));
            return holder;
        }
    }
}
