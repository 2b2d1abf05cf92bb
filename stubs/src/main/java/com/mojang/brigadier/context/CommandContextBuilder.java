// Stand-in for brigadier's CommandContextBuilder: collects nodes, arguments and command while parsing.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.util.*;

public class CommandContextBuilder<S> {
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private final CommandDispatcher<S> dispatcher;
    private final CommandNode<S> rootNode;
    private final S source;
    private Command<S> command;
    private CommandContextBuilder<S> child;
    private StringRange range;

    public CommandContextBuilder(CommandDispatcher<S> dispatcher, S source, CommandNode<S> rootNode, int start) {
        this.dispatcher = dispatcher;
        this.source = source;
        this.rootNode = rootNode;
        this.range = StringRange.at(start);
    }

    public S getSource() { return source; }
    public List<ParsedCommandNode<S>> getNodes() { return nodes; }
    public CommandContextBuilder<S> getChild() { return child; }
    public StringRange getRange() { return range; }
    public CommandContextBuilder<S> withCommand(Command<S> command) { this.command = command; return this; }
    public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child) { this.child = child; return this; }

    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
        arguments.put(name, argument);
        return this;
    }

    /**
     * This stub records only the node and its span, while brigadier's builder also copies the
     * node's redirect modifier and fork flag into the context here.
     */
    public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange nodeRange) {
        nodes.add(new ParsedCommandNode<>(node, nodeRange));
        range = StringRange.encompassing(range, nodeRange);
        return this;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(dispatcher, source, rootNode, range.getStart());
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        copy.child = child;
        copy.range = range;
        return copy;
    }

    /**
     * Map.copyOf and List.copyOf take snapshots in this stub, so later withArgument or withNode
     * calls don't reach a context already built, whereas brigadier hands over the builder's own
     * collections.
     */
    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, Map.copyOf(arguments), command, List.copyOf(nodes), range,
                child == null ? null : child.build(input));
    }

    /** The node whose children complete the word at the cursor, and where that word starts. */
    public SuggestionContext<S> findSuggestionContext(int cursor) {
        if (range.getStart() > cursor) {
            throw new IllegalStateException("Can't find node before cursor");
        }
        if (range.getEnd() < cursor) {
            if (child != null) {
                return child.findSuggestionContext(cursor);
            }
            if (nodes.isEmpty()) {
                return new SuggestionContext<>(rootNode, range.getStart());
            }
            ParsedCommandNode<S> last = nodes.get(nodes.size() - 1);
            return new SuggestionContext<>(last.getNode(), last.getRange().getEnd() + 1);
        }
        CommandNode<S> prev = rootNode;
        for (ParsedCommandNode<S> node : nodes) {
            if (node.getRange().getStart() <= cursor && cursor <= node.getRange().getEnd()) {
                return new SuggestionContext<>(prev, node.getRange().getStart());
            }
            prev = node.getNode();
        }
        return new SuggestionContext<>(prev, range.getStart());
    }
}
