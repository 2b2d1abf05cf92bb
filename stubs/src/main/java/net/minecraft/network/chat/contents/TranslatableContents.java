// Stand-in for Minecraft's TranslatableContents: a translation key and its arguments, resolved
// through the server's Language when the text is read.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.Style;

import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Override
    public void visit(BiConsumer<Style, String> out, Style style) {
        String format = Language.getInstance().getOrDefault(key);
        Matcher m = FORMAT.matcher(format);
        int last = 0;
        int next = 0;
        while (m.find()) {
            if (m.start() > last) out.accept(style, format.substring(last, m.start()));
            last = m.end();
            if (m.group(2).equals("%")) {
                out.accept(style, "%");
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // A missing argument becomes empty text here, while Minecraft treats a bad index as a
            // format error and shows the format string unfilled.
            Object arg = index >= 0 && index < args.length ? args[index] : "";
            if (arg instanceof Component c) {
                c.visit(out, style);
            } else {
                out.accept(style, String.valueOf(arg));
            }
        }
        if (last < format.length()) out.accept(style, format.substring(last));
    }
}
