/*
 * Keeps one pending spawn override per player UUID in a concurrent map and mirrors it to the JSON
 * file "nextspawn.json" under the mod's data path. init or reload rebuilds the map from disk. Each
 * change made through setFromAdmin, clear or consumeAndApply rewrites the whole file through a
 * temp file and a move. Lookups read only the in-memory map. consumeAndApply removes the entry and
 * saves before it teleports, so an override is spent even if the teleport cannot happen.
 */
package com.velvinex.aap.util;

import com.velvinex.aap.AAPMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tracks per-player "force next spawn location" overrides. Persisted to
 * {@code nextspawn.json}:
 *
 * <pre>
 * {
 *   "&lt;uuid&gt;": { "dimension": "minecraft:overworld", "x": 12.5, "y": 64.0, "z": -8.0, "yaw": 0.0, "pitch": 0.0 },
 *   ...
 * }
 * </pre>
 *
 * Each override is consumed exactly once by {@link #consumeAndApply(ServerPlayer)}.
 */
public final class NextSpawnManager {

    /**
     * Created eagerly with the class, so every caller shares the same pending map and file path.
     */
    private static final NextSpawnManager INSTANCE = new NextSpawnManager();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The type token keeps the String-to-SpawnPoint generic type that erasure would drop, so Gson
     * builds SpawnPoint values instead of plain maps when reading, and writes with the same shape.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, SpawnPoint>>() {}.getType();

    /**
     * Keyed by UUID in memory, while the JSON keys are strings; load and save convert between the
     * two.
     */
    private final Map<UUID, SpawnPoint> pending = new ConcurrentHashMap<>();
    /**
     * Stays null until init or reload runs; while it is null, load starts empty and save writes
     * nothing.
     */
    private volatile Path file;

    private NextSpawnManager() {
    }

    public static NextSpawnManager getInstance() {
        return INSTANCE;
    }

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    public void init() {
        // init always rebinds the path and reloads, so anything held only in memory is replaced by
        // the file contents.
        this.file = AAPPaths.data("nextspawn.json");
        load();
    }

    public void reload() {
        // reload keeps an already bound path and only fills it in if init never ran.
        if (this.file == null) {
            this.file = AAPPaths.data("nextspawn.json");
        }
        load();
    }

    private void load() {
        // Cleared first so that a missing or unreadable file leaves no entries rather than stale
        // ones.
        this.pending.clear();
        if (this.file == null || !Files.exists(this.file)) {
            return;
        }
        try (Reader r = Files.newBufferedReader(this.file, StandardCharsets.UTF_8)) {
            Map<String, SpawnPoint> loaded = GSON.fromJson(r, MAP_TYPE);
            // Gson returns null for an empty file, which counts as no overrides.
            if (loaded == null) return;
            for (Map.Entry<String, SpawnPoint> e : loaded.entrySet()) {
                // Entries written as JSON null, such as a uuid mapped to null, are dropped.
                if (e.getKey() == null || e.getValue() == null) continue;
                try {
                    // Each key is parsed on its own, so one malformed UUID skips only that entry.
                    this.pending.put(UUID.fromString(e.getKey()), e.getValue());
                } catch (IllegalArgumentException ignored) {
                    // skip malformed uuid
                }
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to read nextspawn.json, starting empty", e);
        }
    }

    private void save() {
        Path p = this.file;
        if (p == null) return;
        // Snapshot with string keys, matching MAP_TYPE, so the file uses the same layout that load
        // reads back.
        Map<String, SpawnPoint> out = new HashMap<>();
        for (Map.Entry<UUID, SpawnPoint> e : this.pending.entrySet()) {
            out.put(e.getKey().toString(), e.getValue());
        }
        try {
            Files.createDirectories(p.getParent());
            // The new content goes to "nextspawn.json.tmp" first, so a failed or partial write
            // never replaces the existing file.
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(out, MAP_TYPE, w);
            }
            try {
                // An atomic replace is tried first; any failure falls back to a plain replacing
                // move, for example where the file system cannot move atomically.
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicFail) {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            // A failed write is only logged, and the in-memory change stays in effect.
            AAPMod.LOGGER.error("Failed to write nextspawn.json", e);
        }
    }

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    /** Records a spawn override from the admin's current position/dimension. */
    public void setFromAdmin(UUID target, ServerPlayer admin) {
        if (target == null || admin == null) return;
        ServerLevel level = admin.serverLevel();
        // Captures the admin's dimension id, exact coordinates, yaw from getYRot and pitch from
        // getXRot.
        SpawnPoint point = new SpawnPoint(
                level.dimension().location().toString(),
                admin.getX(), admin.getY(), admin.getZ(),
                admin.getYRot(), admin.getXRot());
        // Replaces any earlier override for the same target.
        this.pending.put(target, point);
        save();
    }

    /** Clears any pending override. Returns true if one was removed. */
    public boolean clear(UUID target) {
        if (target == null) return false;
        // The file is rewritten only when an entry was really removed.
        boolean removed = this.pending.remove(target) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    public SpawnPoint get(UUID target) {
        return target == null ? null : this.pending.get(target);
    }

    public boolean has(UUID target) {
        return target != null && this.pending.containsKey(target);
    }

    public Map<UUID, SpawnPoint> getAll() {
        // A copy, so callers can iterate or change it without touching the live map.
        return new HashMap<>(this.pending);
    }

    /**
     * If a spawn override exists, teleports {@code player} to it and removes the
     * pending entry (consumed exactly once). Returns the removed point, or
     * {@code null} when no override was set.
     */
    public SpawnPoint consumeAndApply(ServerPlayer player) {
        if (player == null) return null;
        // The atomic remove means that, of two concurrent calls for one player, only one receives
        // the point.
        SpawnPoint point = this.pending.remove(player.getUUID());
        if (point == null) return null;
        // Persisted before teleporting, so the override is gone from disk even if the teleport
        // fails or there is no server.
        save();

        MinecraftServer server = player.getServer();
        // With no server, the entry is still consumed and returned, but no teleport happens.
        if (server != null) {
            ServerLevel level = resolveLevel(server, point.dimension());
            if (level != null) {
                player.teleportTo(level, point.x(), point.y(), point.z(), point.yaw(), point.pitch());
            } else {
                AAPMod.LOGGER.warn("nextspawn: unknown dimension '{}' for {}, applying in current level",
                        point.dimension(), player.getGameProfile().getName());
                // Fallback for an unresolved dimension: the player stays in their current level
                // and only x, y and z are applied; yaw and pitch are not.
                player.teleportTo(point.x(), point.y(), point.z());
            }
        }
        return point;
    }

    private static ServerLevel resolveLevel(MinecraftServer server, String dim) {
        try {
            // Any parse failure or other exception becomes null, as does a dimension id the server
            // has no level for.
            ResourceLocation loc = ResourceLocation.parse(dim);
            return server.getLevel(ResourceKey.create(Registries.DIMENSION, loc));
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Data class
    // ------------------------------------------------------------------

    public record SpawnPoint(String dimension, double x, double y, double z, float yaw, float pitch) {
    }
}
