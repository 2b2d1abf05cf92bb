// Stand-in for Minecraft's ListTag: an ordered NBT list whose elements share one tag type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() {
    }

    ListTag(byte type) {
        this.type = type;
    }

    public byte getElementType() { return type; }

    @Override public byte getId() { return TAG_LIST; }
    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }

    private void check(Tag tag) {
        byte id = tag.getId();
        if (id == TAG_END || (type != TAG_END && id != type)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + id + " to list of " + type);
        }
        type = id;
    }

    @Override
    public Tag set(int i, Tag tag) {
        list.get(i);
        check(tag);
        return list.set(i, tag);
    }

    @Override
    public void add(int i, Tag tag) {
        check(tag);
        list.add(i, tag);
    }

    @Override public Tag remove(int i) { return list.remove(i); }

    @Override
    public void clear() {
        list.clear();
        type = TAG_END;
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(int i) {
        return i >= 0 && i < list.size() ? list.get(i).getAsString() : "";
    }

    @Override
    public ListTag copy() {
        ListTag out = new ListTag(type);
        for (Tag t : list) out.list.add(t.copy());
        return out;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : list.get(0).getId());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag t && list.equals(t.list); }
    @Override public int hashCode() { return list.hashCode(); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (Tag t : list) b.append(b.length() > 1 ? "," : "").append(t);
        return b.append(']').toString();
    }
}
