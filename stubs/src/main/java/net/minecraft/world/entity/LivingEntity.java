// Stand-in for Minecraft's LivingEntity: status effects and line of sight through the world's blocks.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LivingEntity extends Entity {
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();

    protected LivingEntity(Level level) {
        super(level);
    }

    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect().value(), effect);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return effects.remove(effect.value()) != null;
    }

    /** True when no non-air block lies on the straight line between the two entities' eyes. */
    public boolean hasLineOfSight(Entity other) {
        // This stub has no range cap; the game gives false beyond 128 blocks.
        if (other.level() != level()) return false;
        double dx = other.getX() - getX(), dy = other.getEyeY() - getEyeY(), dz = other.getZ() - getZ();
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 10);
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            BlockPos pos = BlockPos.containing(getX() + dx * t, getEyeY() + dy * t, getZ() + dz * t);
            if (!level().getBlockState(pos).isAir()) return false;
        }
        return true;
    }
}
