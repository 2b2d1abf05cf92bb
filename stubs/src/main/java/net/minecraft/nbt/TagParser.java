// Stand-in for Minecraft's TagParser: parses SNBT text into NBT tags.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.LongStream;

public class TagParser {
    private static final Pattern INTEGRAL = Pattern.compile("([-+]?(?:0|[1-9][0-9]*))([bsl]?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DECIMAL =
            Pattern.compile("([-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?)([df]?)", Pattern.CASE_INSENSITIVE);
    private static final String[] NAMES = {"End", "Byte", "Short", "Int", "Long", "Float", "Double", "Byte_Array",
            "String", "List", "Compound", "Int_Array", "Long_Array"};

    /** Malformed SNBT; the message gives the position and the text before it. */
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
        TagParser p = new TagParser(snbt);
        CompoundTag tag = p.readStruct();
        if (p.more()) throw p.error("Unexpected trailing data", p.pos);
        return tag;
    }

    private SyntaxException error(String msg, int at) {
        int from = Math.max(0, at - 20);
        return new SyntaxException(msg + " at position " + at + ": " + (from > 0 ? "..." : "") + s.substring(from, at) + "<--[HERE]");
    }

    /** Skips whitespace; true when text remains. */
    private boolean more() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        return pos < s.length();
    }

    private void expect(char c) {
        if (!more() || s.charAt(pos) != c) throw error("Expected '" + c + "'", pos);
        pos++;
    }

    /** True when another element follows: elements are comma-separated, a trailing comma is allowed. */
    private boolean hasNext(char close, boolean first) {
        if (!first) {
            if (!more() || s.charAt(pos) != ',') return false;
            pos++;
        }
        return !(more() && s.charAt(pos) == close);
    }

    private static boolean isQuote(char c) { return c == '"' || c == '\''; }

    private String readUnquoted() {
        int start = pos;
        while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) && s.charAt(pos) < 128 || "_-.+".indexOf(s.charAt(pos)) >= 0)) pos++;
        return s.substring(start, pos);
    }

    private String readQuoted() {
        int start = pos;
        char q = s.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == q) return b.toString();
            if (c == '\\' && pos < s.length()) {
                c = s.charAt(pos++);
                int i = "\\\"'ntr".indexOf(c);
                if (i < 0) throw error("Invalid escape sequence '\\" + c + "'", pos - 1);
                c = "\\\"'\n\t\r".charAt(i);
            }
            b.append(c);
        }
        throw error("Unclosed quoted string", start);
    }

    private CompoundTag readStruct() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        for (boolean first = true; hasNext('}', first); first = false) {
            int start = pos;
            String key = more() && isQuote(s.charAt(pos)) ? readQuoted() : readUnquoted();
            if (pos == start) throw error("Expected key", start);
            expect(':');
            tag.put(key, readValue());
        }
        expect('}');
        return tag;
    }

    private Tag readValue() {
        if (!more()) throw error("Expected value", pos);
        char c = s.charAt(pos);
        if (c == '{') return readStruct();
        if (c == '[') return readList();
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
                String n = m.group(1), suffix = m.group(2).toLowerCase();
                if (suffix.equals("b")) return ByteTag.valueOf(Byte.parseByte(n));
                if (suffix.equals("s")) return ShortTag.valueOf(Short.parseShort(n));
                if (suffix.equals("l")) return LongTag.valueOf(Long.parseLong(n));
                return IntTag.valueOf(Integer.parseInt(n));
            }
            m = DECIMAL.matcher(text);
            if (m.matches()) {
                String n = m.group(1), suffix = m.group(2).toLowerCase();
                if (suffix.equals("f")) return FloatTag.valueOf(Float.parseFloat(n));
                if (suffix.equals("d") || n.matches(".*[.eE].*")) return DoubleTag.valueOf(Double.parseDouble(n));
            }
        } catch (NumberFormatException outOfRange) {
            // kept as a string, as Minecraft does
        }
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) return ByteTag.valueOf(text.length() == 4);
        return StringTag.valueOf(text);
    }

    /** A list [a,b] or a typed array [B;..], [I;..], [L;..]. */
    private Tag readList() {
        boolean array = pos + 2 < s.length() && s.charAt(pos + 2) == ';' && !isQuote(s.charAt(pos + 1));
        int kind = array ? "BIL".indexOf(s.charAt(pos + 1)) : -1;
        if (array && kind < 0) throw error("Invalid array type '" + s.charAt(pos + 1) + "'", pos + 1);
        String into = array ? "TAG_" + NAMES[new int[] {7, 11, 12}[kind]] : null;
        long limit = kind == 0 ? Byte.MAX_VALUE : kind == 1 ? Integer.MAX_VALUE : Long.MAX_VALUE;
        pos += array ? 3 : 1;
        ListTag list = new ListTag();
        LongStream.Builder values = LongStream.builder();
        for (boolean first = true; hasNext(']', first); first = false) {
            more();
            int start = pos;
            Tag v = readValue();
            if (!array) {
                if (!list.isEmpty() && v.getId() != list.getElementType()) {
                    throw error("Can't insert TAG_" + NAMES[v.getId()] + " into list of TAG_" + NAMES[list.getElementType()], start);
                }
                list.add(v);
            } else if (v instanceof NumericTag n && v.getId() <= Tag.TAG_LONG && n.getAsLong() <= limit && n.getAsLong() >= -limit - 1) {
                values.add(n.getAsLong());
            } else {
                throw error("Can't insert " + v + " into " + into, start);
            }
        }
        expect(']');
        if (!array) return list;
        long[] a = values.build().toArray();
        if (kind == 2) return new LongArrayTag(a);
        if (kind == 1) return new IntArrayTag(Arrays.stream(a).mapToInt(x -> (int) x).toArray());
        byte[] b = new byte[a.length];
        for (int i = 0; i < a.length; i++) b[i] = (byte) a[i];
        return new ByteArrayTag(b);
    }
}
