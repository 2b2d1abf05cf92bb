// Stand-in for Minecraft's CreativeModeTabs: the tab keys the mod adds to.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> TABS = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("creative_mode_tab"));
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = ResourceKey.create(TABS, ResourceLocation.withDefaultNamespace("tools_and_utilities"));

    private CreativeModeTabs() {
    }
}
