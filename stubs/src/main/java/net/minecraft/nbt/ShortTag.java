// Stand-in for Minecraft's ShortTag: a 16-bit integer NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) {
        this.data = data;
    }

    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    @Override public byte getId() { return TAG_SHORT; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "s"; }
}
