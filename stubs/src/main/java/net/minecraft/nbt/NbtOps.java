// Stand-in for Minecraft's NbtOps: DataFixerUpper DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createNumeric(Number n) { return DoubleTag.valueOf(n.doubleValue()); }
    @Override public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    @Override public Tag createShort(short v) { return ShortTag.valueOf(v); }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }
    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }
    @Override public Tag createString(String s) { return StringTag.valueOf(s); }

    /** All bytes/ints/longs become a typed array; mixed element types are wrapped as {"": value} compounds. */
    @Override
    public Tag createList(Stream<Tag> items) {
        List<Tag> list = items.filter(t -> t.getId() != Tag.TAG_END).toList();
        ListTag out = new ListTag();
        if (list.isEmpty()) return out;
        byte type = list.get(0).getId();
        boolean same = list.stream().allMatch(t -> t.getId() == type);
        int n = list.size();
        if (same && type == Tag.TAG_BYTE) {
            byte[] a = new byte[n];
            for (int i = 0; i < n; i++) a[i] = ((NumericTag) list.get(i)).getAsByte();
            return new ByteArrayTag(a);
        }
        if (same && type == Tag.TAG_INT) return new IntArrayTag(list.stream().mapToInt(t -> ((NumericTag) t).getAsInt()).toArray());
        if (same && type == Tag.TAG_LONG) return new LongArrayTag(list.stream().mapToLong(t -> ((NumericTag) t).getAsLong()).toArray());
        for (Tag t : list) out.add(same || (t instanceof CompoundTag c && !isWrapper(c)) ? t : wrap(t));
        return out;
    }

    private static boolean isWrapper(CompoundTag c) { return c.size() == 1 && c.contains(""); }

    private static CompoundTag wrap(Tag t) {
        CompoundTag c = new CompoundTag();
        c.put("", t);
        return c;
    }

    @Override
    public Tag createMap(Map<Tag, Tag> entries) {
        CompoundTag out = new CompoundTag();
        entries.forEach((k, v) -> {
            if (!(k instanceof StringTag s)) throw new IllegalArgumentException("Cannot create map with non-string key: " + k);
            if (v.getId() != Tag.TAG_END) out.put(s.getAsString(), v);
        });
        return out;
    }

    @Override
    public Optional<Number> getNumberValue(Tag in) {
        return in instanceof NumericTag n ? Optional.of(n.getAsNumber()) : Optional.empty();
    }

    @Override
    public Optional<String> getStringValue(Tag in) {
        return in instanceof StringTag s ? Optional.of(s.getAsString()) : Optional.empty();
    }

    @Override
    public Optional<Stream<Tag>> getStream(Tag in) {
        if (in instanceof ListTag l) {
            if (l.getElementType() != Tag.TAG_COMPOUND) return Optional.of(l.stream());
            return Optional.of(l.stream().map(t -> isWrapper((CompoundTag) t) ? ((CompoundTag) t).get("") : t));
        }
        if (in instanceof ByteArrayTag a) {
            byte[] v = a.getAsByteArray();
            return Optional.of(IntStream.range(0, v.length).mapToObj(i -> ByteTag.valueOf(v[i])));
        }
        if (in instanceof IntArrayTag a) return Optional.of(IntStream.of(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (in instanceof LongArrayTag a) return Optional.of(java.util.Arrays.stream(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        return Optional.empty();
    }

    @Override
    public Optional<Stream<Map.Entry<Tag, Tag>>> getMapValues(Tag in) {
        if (!(in instanceof CompoundTag c)) return Optional.empty();
        return Optional.of(c.getAllKeys().stream()
                .map(k -> new AbstractMap.SimpleImmutableEntry<>(createString(k), c.get(k))));
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag in) {
        switch (in.getId()) {
            case Tag.TAG_END: return outOps.empty();
            case Tag.TAG_BYTE: return outOps.createByte(((NumericTag) in).getAsByte());
            case Tag.TAG_SHORT: return outOps.createShort(((NumericTag) in).getAsShort());
            case Tag.TAG_INT: return outOps.createInt(((NumericTag) in).getAsInt());
            case Tag.TAG_LONG: return outOps.createLong(((NumericTag) in).getAsLong());
            case Tag.TAG_FLOAT: return outOps.createFloat(((NumericTag) in).getAsFloat());
            case Tag.TAG_DOUBLE: return outOps.createDouble(((NumericTag) in).getAsDouble());
            case Tag.TAG_STRING: return outOps.createString(in.getAsString());
            case Tag.TAG_COMPOUND: {
                CompoundTag c = (CompoundTag) in;
                Map<U, U> map = new LinkedHashMap<>();
                for (String k : c.getAllKeys()) map.put(outOps.createString(k), convertTo(outOps, c.get(k)));
                return outOps.createMap(map);
            }
            default: return outOps.createList(getStream(in).orElseThrow().map(t -> convertTo(outOps, t)));
        }
    }

    @Override public String toString() { return "NBT"; }
}
