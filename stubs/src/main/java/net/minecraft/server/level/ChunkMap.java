// Stand-in for Minecraft's ChunkMap: entity tracking; the stand-in sends no entity packets, so
// re-tracking a player has nothing to do.
package net.minecraft.server.level;

public class ChunkMap {
    public void move(ServerPlayer player) {
    }
}
