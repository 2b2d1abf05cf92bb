// Stand-in for Minecraft's PlainTextContents: literal text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.Style;

import java.util.function.BiConsumer;

public record PlainTextContents(String text) implements ComponentContents {
    @Override
    public void visit(BiConsumer<Style, String> out, Style style) {
        // Empty text emits nothing here; Minecraft passes it on.
        if (!text.isEmpty()) out.accept(style, text);
    }
}
