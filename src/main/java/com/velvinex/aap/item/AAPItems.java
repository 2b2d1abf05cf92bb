/*
 * Registers the mod's custom items in a deferred register keyed by the mod id and adds them to the
 * vanilla Tools & Utilities creative tab; register must be called with the mod event bus for
 * either step to take effect.
 */
package com.velvinex.aap.item;

import com.velvinex.aap.AAPMod;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Custom admin items.
 */
public final class AAPItems {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(AAPMod.MOD_ID);

    /**
     * The baton stacks to one, has epic rarity and is fire resistant, so a dropped baton survives
     * fire and lava.
     */
    public static final DeferredItem<JailBatonItem> JAIL_BATON = ITEMS.registerItem(
            "jail_baton",
            JailBatonItem::new,
            new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .fireResistant()
    );

    private AAPItems() {}

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(AAPItems::addToTabs);
    }

    /** Put all AAP items into the vanilla Tools & Utilities creative tab. */
    private static void addToTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            // This event fires after registration, so the registry entry exists and get()
            // resolves.
            event.accept(JAIL_BATON.get());
        }
    }
}
