// Stand-in for Minecraft's Component: styled chat text with translatable parts and siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.List;
import java.util.function.BiConsumer;

public interface Component extends Message {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** Emits each text piece with its effective style. */
    default void visit(BiConsumer<Style, String> out, Style parent) {
        // Every piece is visited here, while Minecraft's visit lets the consumer stop early by
        // returning a value.
        Style style = getStyle().applyTo(parent);
        getContents().visit(out, style);
        for (Component sibling : getSiblings()) sibling.visit(out, style);
    }

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit((style, text) -> sb.append(text), Style.EMPTY);
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents()).setStyle(getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }
}
