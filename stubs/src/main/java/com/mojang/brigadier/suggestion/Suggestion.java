// Stand-in for brigadier's Suggestion: one completion text and the span of input it replaces.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public class Suggestion {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) {
        this.range = range;
        this.text = text;
    }

    public StringRange getRange() { return range; }
    public String getText() { return text; }
    public int compareToIgnoreCase(Suggestion other) { return text.compareToIgnoreCase(other.text); }
    public int hashCode() { return 31 * range.hashCode() + text.hashCode(); }
    /**
     * Prints text@range; brigadier's Suggestion prints Suggestion{range=.., text=.., tooltip=..}
     * instead.
     */
    public String toString() { return text + "@" + range; }

    public boolean equals(Object o) {
        return o instanceof Suggestion s && range.equals(s.range) && text.equals(s.text);
    }

    /** This suggestion widened to a larger range, padded with the input it now also covers. */
    public Suggestion expand(String command, StringRange wider) {
        if (wider.equals(range)) {
            return this;
        }
        return new Suggestion(wider, command.substring(wider.getStart(), range.getStart()) + text
                + command.substring(range.getEnd(), wider.getEnd()));
    }
}
