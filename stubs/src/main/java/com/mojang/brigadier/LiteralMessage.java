// Stand-in for brigadier's LiteralMessage: a Message holding plain text.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String text;

    public LiteralMessage(String text) { this.text = text; }
    public String getString() { return text; }
    public String toString() { return text; }
}
