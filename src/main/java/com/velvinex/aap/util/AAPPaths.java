package com.velvinex.aap.util;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Locations of the running server's world and of the mod's own data folder inside it
 * ({@code <world>/aap}). Every accessor returns {@code null} while no server runs.
 */
public final class AAPPaths {

    /**
     * Volatile so that any thread reading paths sees the server set at start and the null set at
     * stop.
     */
    private static volatile MinecraftServer server;

    private AAPPaths() {
    }

    /** Remembers the server whose world holds the mod's data (server start). */
    public static void initForServer(MinecraftServer srv) {
        server = srv;
    }

    /** Forgets the server (server stop). */
    public static void clear() {
        server = null;
    }

    public static MinecraftServer server() {
        return server;
    }

    /** @return the world folder (holds {@code playerdata/}, {@code data/}), or null */
    public static Path worldRoot() {
        // The field is read once into a local, so a concurrent clear() cannot null it between the
        // check and the use.
        MinecraftServer srv = server;
        return srv == null ? null : srv.getWorldPath(LevelResource.ROOT);
    }

    /** @return the mod's data folder inside the world, or null */
    public static Path dataDir() {
        Path root = worldRoot();
        // For example, a world folder "world" gives "world/aap".
        return root == null ? null : root.resolve("aap");
    }

    /** @return the file {@code name} in {@link #dataDir()}, or null */
    public static Path data(String name) {
        Path dir = dataDir();
        return dir == null ? null : dir.resolve(name);
    }
}
