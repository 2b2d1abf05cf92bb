// Stand-in for Minecraft's SharedConstants: the game version (1.21.1, data version 3955).
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return () -> () -> 3955;
    }

    public interface WorldVersion {
        DataVersion getDataVersion();
    }

    public interface DataVersion {
        int getVersion();
    }
}
