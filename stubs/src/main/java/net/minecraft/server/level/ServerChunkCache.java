// Stand-in for Minecraft's ServerChunkCache; the stand-in has no chunks to load.
package net.minecraft.server.level;

public class ServerChunkCache {
    public final ChunkMap chunkMap = new ChunkMap();
}
