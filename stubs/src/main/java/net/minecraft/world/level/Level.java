// Stand-in for Minecraft's Level: one dimension of the stand-in world, bedrock at y=-64, stone from
// y=-63 to y=63 and air above, plus the blocks changed since.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import java.util.HashMap;
import java.util.Map;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> changed = new HashMap<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /**
     * Fixed at -64 to 320 for every dimension, unlike Minecraft, where the dimension type sets the
     * range.
     */
    public int getMinBuildHeight() {
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    /**
     * Checks only height, not whether a chunk is loaded as Minecraft does.
     */
    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= getMinBuildHeight() && pos.getY() < getMaxBuildHeight();
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = changed.get(pos);
        if (state != null) return state;
        int y = pos.getY();
        if (y == -64) return Blocks.BEDROCK.defaultBlockState();
        return (y > -64 && y <= 63 ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        if (!isLoaded(pos)) return false;
        changed.put(pos, state);
        return true;
    }
}
