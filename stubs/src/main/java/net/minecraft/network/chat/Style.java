// Stand-in for Minecraft's Style: a text colour (the only part the console shows) and formats.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.EnumSet;
import java.util.Set;

public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));

    private final Integer color;
    private final Set<ChatFormatting> formats;

    private Style(Integer color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    /** The RGB colour, or null when inherited. */
    public Integer getColor() {
        return color;
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, formats);
    }

    public Style applyFormat(ChatFormatting format) {
        // A RESET format is only added to the set here; Minecraft's applyFormat returns
        // Style.EMPTY for it.
        if (format.isColor()) return withColor(format.getColor());
        Set<ChatFormatting> f = EnumSet.noneOf(ChatFormatting.class);
        f.addAll(formats);
        f.add(format);
        return new Style(color, f);
    }

    /** This style with the unset parts taken from {@code parent}. */
    public Style applyTo(Style parent) {
        Set<ChatFormatting> f = EnumSet.noneOf(ChatFormatting.class);
        f.addAll(parent.formats);
        f.addAll(formats);
        return new Style(color != null ? color : parent.color, f);
    }
}
