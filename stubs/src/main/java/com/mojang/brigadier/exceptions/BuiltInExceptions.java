// Stand-in for brigadier's BuiltInExceptions: the error kinds the reader, argument types and dispatcher raise.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import java.util.function.Function;

public class BuiltInExceptions {
    private final Dynamic2CommandExceptionType integerTooLow = new Dynamic2CommandExceptionType(
            (found, min) -> new LiteralMessage("Integer must not be less than " + min + ", found " + found));
    private final Dynamic2CommandExceptionType integerTooHigh = new Dynamic2CommandExceptionType(
            (found, max) -> new LiteralMessage("Integer must not be more than " + max + ", found " + found));
    private final DynamicCommandExceptionType literalIncorrect = dynamic(v -> "Expected literal " + v);
    private final SimpleCommandExceptionType readerExpectedStartOfQuote = simple("Expected quote to start a string");
    private final SimpleCommandExceptionType readerExpectedEndOfQuote = simple("Unclosed quoted string");
    private final DynamicCommandExceptionType readerInvalidEscape =
            dynamic(v -> "Invalid escape sequence '" + v + "' in quoted string");
    private final DynamicCommandExceptionType readerInvalidInt = dynamic(v -> "Invalid integer '" + v + "'");
    private final SimpleCommandExceptionType readerExpectedInt = simple("Expected integer");
    private final DynamicCommandExceptionType readerExpectedSymbol = dynamic(v -> "Expected '" + v + "'");
    /**
     * This stub's text here is "Unknown or incomplete command", while brigadier's own built-in
     * message for this error is "Unknown command".
     */
    private final SimpleCommandExceptionType dispatcherUnknownCommand = simple("Unknown or incomplete command");
    private final SimpleCommandExceptionType dispatcherUnknownArgument = simple("Incorrect argument for command");
    private final SimpleCommandExceptionType dispatcherExpectedArgumentSeparator =
            simple("Expected whitespace to end one argument, but found trailing data");
    private final DynamicCommandExceptionType dispatcherParseException = dynamic(v -> "Could not parse command: " + v);

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(Function<Object, String> text) {
        return new DynamicCommandExceptionType(v -> new LiteralMessage(text.apply(v)));
    }

    public Dynamic2CommandExceptionType integerTooLow() { return integerTooLow; }
    public Dynamic2CommandExceptionType integerTooHigh() { return integerTooHigh; }
    public DynamicCommandExceptionType literalIncorrect() { return literalIncorrect; }
    public SimpleCommandExceptionType readerExpectedStartOfQuote() { return readerExpectedStartOfQuote; }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return readerExpectedEndOfQuote; }
    public DynamicCommandExceptionType readerInvalidEscape() { return readerInvalidEscape; }
    public DynamicCommandExceptionType readerInvalidInt() { return readerInvalidInt; }
    public SimpleCommandExceptionType readerExpectedInt() { return readerExpectedInt; }
    public DynamicCommandExceptionType readerExpectedSymbol() { return readerExpectedSymbol; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return dispatcherUnknownCommand; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return dispatcherUnknownArgument; }

    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
        return dispatcherExpectedArgumentSeparator;
    }
    public DynamicCommandExceptionType dispatcherParseException() { return dispatcherParseException; }
}
