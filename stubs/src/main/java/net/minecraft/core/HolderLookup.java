// Stand-in for Minecraft's HolderLookup: registry access handed to item (de)serialisation.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
