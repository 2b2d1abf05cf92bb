// Stand-in for Minecraft's LongTag: a 64-bit integer NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    public static LongTag valueOf(long data) { return new LongTag(data); }

    @Override public byte getId() { return TAG_LONG; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "L"; }
}
