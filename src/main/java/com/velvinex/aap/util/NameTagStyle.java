package com.velvinex.aap.util;

/**
 * An immutable name-tag style: an optional custom name, an RGB colour and an effect.
 * Stored in {@code nametags.json} and carried by the name-tag payloads.
 */
public record NameTagStyle(String name, int rgb, NameTagEffect effect) {

    public static final int WHITE = 0xFFFFFF;

    public NameTagStyle {
        // Masks off everything above the low 24 bits, so 0xFF123456 is stored as 0x123456 and
        // isNoOp compares plain RGB.
        rgb &= 0xFFFFFF;
        // A null effect becomes SOLID, so effect is never null after construction.
        if (effect == null) effect = NameTagEffect.SOLID;
    }

    /** @return a style colouring the plain name with {@code rgb} */
    public static NameTagStyle solid(int rgb) {
        return new NameTagStyle(null, rgb, NameTagEffect.SOLID);
    }

    public NameTagStyle withEffect(NameTagEffect newEffect) {
        return new NameTagStyle(name, rgb, newEffect);
    }

    public boolean hasCustomName() {
        return name != null && !name.isEmpty();
    }

    /** @return true if this renders exactly as a plain name: no custom name, SOLID, white */
    public boolean isNoOp() {
        return !hasCustomName() && effect == NameTagEffect.SOLID && rgb == WHITE;
    }
}
