// Stand-in for Minecraft's FloatTag: a 32-bit float NBT tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) { return new FloatTag(data); }

    @Override public byte getId() { return TAG_FLOAT; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "f"; }
}
