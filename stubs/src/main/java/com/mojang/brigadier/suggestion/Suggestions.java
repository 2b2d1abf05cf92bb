// Stand-in for brigadier's Suggestions: a sorted, de-duplicated list of completions over one input span.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.*;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());
    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public StringRange getRange() { return range; }
    public List<Suggestion> getList() { return suggestions; }
    public boolean isEmpty() { return suggestions.isEmpty(); }
    public String toString() { return "Suggestions" + suggestions; }
    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    public static Suggestions merge(String command, Collection<Suggestions> input) {
        // A single Suggestions is rebuilt here, where brigadier returns it unchanged.
        return create(command, input.stream().flatMap(s -> s.getList().stream()).toList());
    }

    /** Widens all suggestions to one common range, then de-duplicates and sorts them ignoring case. */
    public static Suggestions create(String command, Collection<Suggestion> suggestions) {
        if (suggestions.isEmpty()) {
            return EMPTY;
        }
        int start = suggestions.stream().mapToInt(s -> s.getRange().getStart()).min().getAsInt();
        int end = suggestions.stream().mapToInt(s -> s.getRange().getEnd()).max().getAsInt();
        StringRange range = new StringRange(start, end);
        Set<Suggestion> unique = new LinkedHashSet<>();
        suggestions.forEach(s -> unique.add(s.expand(command, range)));
        List<Suggestion> sorted = new ArrayList<>(unique);
        sorted.sort(Suggestion::compareToIgnoreCase);
        return new Suggestions(range, List.copyOf(sorted));
    }
}
