// Stand-in for Minecraft's Blocks: the blocks of the stand-in world and the ores traps plant.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only these blocks exist, each a plain Block with one state and no properties, unlike Minecraft's
 * full block set.
 */
public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    public static final Block BEDROCK = register("bedrock");
    public static final Block DEEPSLATE = register("deepslate");
    public static final Block TUFF = register("tuff");
    public static final Block GRANITE = register("granite");
    public static final Block DIORITE = register("diorite");
    public static final Block ANDESITE = register("andesite");
    public static final Block NETHERRACK = register("netherrack");
    public static final Block BASALT = register("basalt");
    public static final Block BLACKSTONE = register("blackstone");
    public static final Block DIRT = register("dirt");
    public static final Block DIAMOND_ORE = register("diamond_ore");
    public static final Block GOLD_ORE = register("gold_ore");
    public static final Block IRON_ORE = register("iron_ore");
    public static final Block EMERALD_ORE = register("emerald_ore");
    public static final Block ANCIENT_DEBRIS = register("ancient_debris");

    private Blocks() {
    }

    public static void bootstrap() {
    }

    private static Block register(String id) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(id), new Block());
    }
}
