// Stand-in for Minecraft's ComponentContents: what a text component holds before its siblings.
package net.minecraft.network.chat;

import java.util.function.BiConsumer;

public interface ComponentContents {
    /** Emits the contents' text pieces with their styles. */
    void visit(BiConsumer<Style, String> out, Style style);
}
