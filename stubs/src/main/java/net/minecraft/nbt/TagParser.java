// Stand-in for Minecraft's TagParser: parses SNBT text into NBT tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern INTEGRAL = Pattern.compile("([-+]?(?:0|[1-9][0-9]*))([bsl]?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DECIMAL = Pattern.compile(
            "([-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?)([df]?)", Pattern.CASE_INSENSITIVE);
    private static final String[] NAMES = {"TAG_End", "TAG_Byte", "TAG_Short", "TAG_Int", "TAG_Long", "TAG_Float",
            "TAG_Double", "TAG_Byte_Array", "TAG_String", "TAG_List", "TAG_Compound", "TAG_Int_Array", "TAG_Long_Array"};

    /** Thrown for malformed SNBT; the message names the position. */
    public static class SyntaxException extends IllegalArgumentException {
        public SyntaxException(String message) {
            super(message);
        }
    }

    private final String s;
    private int pos;

    private TagParser(String s) {
        this.s = s;
    }

    public static CompoundTag parseTag(String snbt) {
        if (snbt == null) throw new SyntaxException("Expected '{' but got no text");
        TagParser p = new TagParser(snbt);
        CompoundTag tag = p.readStruct();
        p.skipWs();
        if (p.pos < snbt.length()) throw p.error("Unexpected trailing data", p.pos);
        return tag;
    }

    private SyntaxException error(String message, int at) {
        int from = Math.max(0, at - 20);
        String before = (from > 0 ? "..." : "") + s.substring(from, Math.min(at, s.length()));
        return new SyntaxException(message + " at position " + at + ": " + before + "<--[HERE]");
    }

    private boolean canRead() { return pos < s.length(); }
    private char peek() { return s.charAt(pos); }

    private void skipWs() {
        while (canRead() && Character.isWhitespace(peek())) pos++;
    }

    private void expect(char c) {
        skipWs();
        if (!canRead() || peek() != c) throw error("Expected '" + c + "'", pos);
        pos++;
    }

    private boolean separator() {
        skipWs();
        if (canRead() && peek() == ',') {
            pos++;
            skipWs();
            return true;
        }
        return false;
    }

    private static boolean isQuote(char c) { return c == '"' || c == '\''; }

    private static boolean isUnquoted(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readUnquoted() {
        int start = pos;
        while (canRead() && isUnquoted(peek())) pos++;
        return s.substring(start, pos);
    }

    private String readQuoted() {
        int start = pos;
        char q = s.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (canRead()) {
            char c = s.charAt(pos++);
            if (c == q) return b.toString();
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (!canRead()) break;
            char e = s.charAt(pos++);
            switch (e) {
                case '\\', '"', '\'' -> b.append(e);
                case 'n' -> b.append('\n');
                case 't' -> b.append('\t');
                case 'r' -> b.append('\r');
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                case 'u' -> {
                    if (pos + 4 > s.length()) throw error("Bad \\u escape", pos);
                    try {
                        b.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("Bad \\u escape", pos);
                    }
                    pos += 4;
                }
                default -> throw error("Invalid escape sequence '\\" + e + "'", pos - 1);
            }
        }
        throw error("Unclosed quoted string", start);
    }

    private String readKey() {
        skipWs();
        int start = pos;
        String key = canRead() && isQuote(peek()) ? readQuoted() : readUnquoted();
        if (pos == start) throw error("Expected key", start);
        return key;
    }

    private Tag readValue() {
        skipWs();
        if (!canRead()) throw error("Expected value", pos);
        char c = peek();
        if (c == '{') return readStruct();
        if (c == '[') return readListOrArray();
        if (isQuote(c)) return StringTag.valueOf(readQuoted());
        int start = pos;
        String text = readUnquoted();
        if (text.isEmpty()) throw error("Expected value", start);
        return typed(text);
    }

    private static Tag typed(String text) {
        try {
            Matcher m = INTEGRAL.matcher(text);
            if (m.matches()) {
                String n = m.group(1);
                switch (m.group(2).toLowerCase()) {
                    case "b": return ByteTag.valueOf(Byte.parseByte(n));
                    case "s": return ShortTag.valueOf(Short.parseShort(n));
                    case "l": return LongTag.valueOf(Long.parseLong(n));
                    default: return IntTag.valueOf(Integer.parseInt(n));
                }
            }
            m = DECIMAL.matcher(text);
            if (m.matches()) {
                String n = m.group(1), suffix = m.group(2).toLowerCase();
                if (suffix.equals("f")) return FloatTag.valueOf(Float.parseFloat(n));
                if (suffix.equals("d") || n.indexOf('.') >= 0 || n.toLowerCase().indexOf('e') >= 0) {
                    return DoubleTag.valueOf(Double.parseDouble(n));
                }
            }
        } catch (NumberFormatException ignored) {
            // out of range: kept as a string, as Minecraft does
        }
        if (text.equalsIgnoreCase("true")) return ByteTag.ONE;
        if (text.equalsIgnoreCase("false")) return ByteTag.ZERO;
        return StringTag.valueOf(text);
    }

    private CompoundTag readStruct() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWs();
        while (canRead() && peek() != '}') {
            String key = readKey();
            expect(':');
            tag.put(key, readValue());
            if (!separator()) break;
            if (!canRead()) throw error("Expected key", pos);
        }
        expect('}');
        return tag;
    }

    private Tag readListOrArray() {
        if (pos + 2 < s.length() && !isQuote(s.charAt(pos + 1)) && s.charAt(pos + 2) == ';') return readArray();
        pos++;
        skipWs();
        ListTag list = new ListTag();
        while (canRead() && peek() != ']') {
            int start = pos;
            Tag v = readValue();
            if (!list.isEmpty() && v.getId() != list.getElementType()) {
                throw error("Can't insert " + NAMES[v.getId()] + " into list of " + NAMES[list.getElementType()], start);
            }
            list.add(v);
            if (!separator()) break;
            if (!canRead()) throw error("Expected value", pos);
        }
        expect(']');
        return list;
    }

    private Tag readArray() {
        char kind = s.charAt(pos + 1);
        byte type = switch (kind) {
            case 'B' -> Tag.TAG_BYTE_ARRAY;
            case 'I' -> Tag.TAG_INT_ARRAY;
            case 'L' -> Tag.TAG_LONG_ARRAY;
            default -> throw error("Invalid array type '" + kind + "'", pos + 1);
        };
        pos += 3;
        skipWs();
        List<Long> values = new ArrayList<>();
        while (canRead() && peek() != ']') {
            int start = pos;
            Tag v = readValue();
            if (!(v instanceof NumericTag n) || v.getId() > Tag.TAG_LONG) {
                throw error("Can't insert " + NAMES[v.getId()] + " into " + NAMES[type], start);
            }
            long x = n.getAsLong();
            long limit = type == Tag.TAG_BYTE_ARRAY ? Byte.MAX_VALUE : type == Tag.TAG_INT_ARRAY ? Integer.MAX_VALUE : Long.MAX_VALUE;
            if (x > limit || x < -limit - 1) throw error(x + " does not fit in " + NAMES[type], start);
            values.add(x);
            if (!separator()) break;
            if (!canRead()) throw error("Expected value", pos);
        }
        expect(']');
        int n = values.size();
        switch (type) {
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[n];
                for (int i = 0; i < n; i++) a[i] = values.get(i).byteValue();
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = values.get(i).intValue();
                return new IntArrayTag(a);
            }
            default: {
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = values.get(i);
                return new LongArrayTag(a);
            }
        }
    }
}
