// Stand-in for brigadier's CommandDispatcher: registers, parses, executes and completes commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.*;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final BuiltInExceptions ERRORS = CommandSyntaxException.BUILT_IN_EXCEPTIONS;
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(this, source, root, command.getCursor()));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> soFar) {
        S source = soFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original, source)) {
            CommandContextBuilder<S> context = soFar.copy();
            StringReader reader = new StringReader(original);
            try {
                try {
                    child.parse(reader, context);
                } catch (RuntimeException e) {
                    throw ERRORS.dispatcherParseException().createWithContext(reader, e.getMessage());
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw ERRORS.dispatcherExpectedArgumentSeparator().createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            CommandNode<S> redirect = child.getRedirect();
            if (!reader.canRead(redirect == null ? 2 : 1)) {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
                continue;
            }
            reader.skip();
            if (redirect == null) {
                potentials.add(parseNodes(child, reader, context));
                continue;
            }
            // A redirect continues in the target's children, collected in a child context.
            ParseResults<S> parse = parseNodes(redirect, reader,
                    new CommandContextBuilder<>(this, source, redirect, reader.getCursor()));
            context.withChild(parse.getContext());
            return new ParseResults<>(context, parse.getReader(), parse.getExceptions());
        }
        if (potentials.isEmpty()) {
            return new ParseResults<>(soFar, original, errors);
        }
        // Prefer a parse that consumed all the input, then one without errors.
        potentials.sort(Comparator.<ParseResults<S>, Boolean>comparing(p -> p.getReader().canRead())
                .thenComparing(p -> !p.getExceptions().isEmpty()));
        return potentials.get(0);
    }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw (parse.getContext().getRange().isEmpty() ? ERRORS.dispatcherUnknownCommand()
                    : ERRORS.dispatcherUnknownArgument()).createWithContext(reader);
        }
        // Only the command of the last child context runs, with the source as parsed; brigadier's
        // CommandDispatcher walks every context in the chain, applies redirect modifiers and forks
        // to the source, counts the successful forks, and reports each result to its result
        // consumer.
        CommandContext<S> context = parse.getContext().build(reader.getString()).getLastChild();
        if (context.getCommand() == null) {
            throw ERRORS.dispatcherUnknownCommand().createWithContext(reader);
        }
        return context.getCommand().run(context);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        SuggestionContext<S> before = context.findSuggestionContext(cursor);
        String fullInput = parse.getReader().getString();
        String truncated = fullInput.substring(0, cursor);
        CommandContext<S> built = context.build(truncated);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : before.parent.getChildren()) {
            if (child.canUse(context.getSource())) {
                try {
                    futures.add(child.listSuggestions(built,
                            new SuggestionsBuilder(truncated, Math.min(before.startPos, cursor))));
                } catch (CommandSyntaxException ignored) {
                    // a provider that cannot suggest here contributes nothing
                }
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]))
                .thenApply(v -> Suggestions.merge(fullInput, futures.stream().map(CompletableFuture::join).toList()));
    }
}
