// Stand-in for Minecraft's MobEffectInstance: an effect with its duration and flags.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public record MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier,
                                boolean ambient, boolean visible, boolean showIcon) {
    public Holder<MobEffect> getEffect() {
        return effect;
    }
}
