package com.velvinex.aap.util;

import java.awt.Color;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** How a {@link NameTagStyle} colours a name. */
public enum NameTagEffect {
    /** The whole text in the style's colour. */
    SOLID,
    /** A hue per character, starting at the style colour's hue and moving with the tick. */
    RAINBOW;

    /** Ticks for the rainbow to move through a full turn of the colour wheel. */
    private static final int TICKS_PER_TURN = 100;

    /**
     * Renders {@code base} in {@code style}; {@code tick} moves animated effects
     * (0 for a still rendering such as the tab-list name).
     */
    public static Component render(String base, NameTagStyle style, int tick) {
        if (style.effect() == SOLID) {
            return Component.literal(base).withColor(style.rgb());
        }
        int rgb = style.rgb();
        // The tick adds a fraction of a turn, e.g. tick 25 adds 0.25; floorMod keeps negative
        // ticks within 0 to 99, and hues above 1 wrap.
        float startHue = Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null)[0]
                + Math.floorMod(tick, TICKS_PER_TURN) / (float) TICKS_PER_TURN;
        // Code points keep surrogate pairs together, so a character outside the BMP is never
        // split.
        int[] codePoints = base.codePoints().toArray();
        // At least 16 steps, so a 4-character name spans a quarter turn; a 32-character name spans
        // the full wheel in steps of 1/32.
        float step = 1f / Math.max(16, codePoints.length);
        MutableComponent out = Component.empty();
        for (int i = 0; i < codePoints.length; i++) {
            // HSBtoRGB sets the alpha byte, and the mask drops it.
            int color = Color.HSBtoRGB(startHue + i * step, 1f, 1f) & 0xFFFFFF;
            out.append(Component.literal(new String(Character.toChars(codePoints[i]))).withColor(color));
        }
        return out;
    }
}
