// Stand-in for Minecraft's NumericTag: base of the six immutable number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    protected NumericTag() {
    }

    public abstract Number getAsNumber();

    private boolean floating() {
        Number n = getAsNumber();
        return n instanceof Double || n instanceof Float;
    }

    public long getAsLong() { return floating() ? (long) Math.floor(getAsDouble()) : getAsNumber().longValue(); }
    public int getAsInt() { return floating() ? (int) Math.floor(getAsDouble()) : getAsNumber().intValue(); }
    public short getAsShort() { return (short) getAsInt(); }
    public byte getAsByte() { return (byte) getAsInt(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }

    @Override public NumericTag copy() { return this; }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getAsNumber().equals(((NumericTag) o).getAsNumber());
    }

    @Override public int hashCode() { return getAsNumber().hashCode(); }
}
