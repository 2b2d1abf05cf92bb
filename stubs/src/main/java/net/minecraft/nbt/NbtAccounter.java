// Stand-in for Minecraft's NbtAccounter: the read quota handed to NbtIo (only "unlimited" is offered).
package net.minecraft.nbt;

public final class NbtAccounter {
    private static final NbtAccounter UNLIMITED = new NbtAccounter();

    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() { return UNLIMITED; }
}
