// Stand-in for Minecraft's Items: the vanilla items the mod shows, and a few to play with.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these items exist, each a plain Item with just a stack size, whereas Minecraft registers
 * its full item set and gives block items such as chest, hopper, dirt and stone a BlockItem.
 */
public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item ARROW = register("arrow", 64);
    public static final Item BARRIER = register("barrier", 64);
    public static final Item BOOK = register("book", 64);
    public static final Item CHEST = register("chest", 64);
    public static final Item CLOCK = register("clock", 64);
    public static final Item COMMAND_BLOCK = register("command_block", 64);
    public static final Item COMPASS = register("compass", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1);
    public static final Item DIRT = register("dirt", 64);
    public static final Item ENDER_CHEST = register("ender_chest", 64);
    public static final Item ENDER_EYE = register("ender_eye", 64);
    public static final Item FILLED_MAP = register("filled_map", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", 64);
    public static final Item GRAY_DYE = register("gray_dye", 64);
    public static final Item GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", 64);
    public static final Item HOPPER = register("hopper", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item IRON_SWORD = register("iron_sword", 1);
    public static final Item LIME_DYE = register("lime_dye", 64);
    public static final Item PAPER = register("paper", 64);
    public static final Item PLAYER_HEAD = register("player_head", 64);
    public static final Item SKELETON_SKULL = register("skeleton_skull", 64);
    public static final Item STONE = register("stone", 64);
    public static final Item WHITE_BANNER = register("white_banner", 16);

    private Items() {
    }

    public static void bootstrap() {
    }

    private static Item register(String id, int maxStack) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(id), new Item(new Item.Properties().stacksTo(maxStack)));
    }
}
