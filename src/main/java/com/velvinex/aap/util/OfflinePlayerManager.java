/*
 * Keeps an in-memory directory of players who have data in this world but are not online. rescan
 * builds it from the UUIDs in playerdata ".dat" file names, uses each file's modification time as
 * last-seen, and attaches names from usercache.json. init must supply the world root before any
 * ".dat" files can be found; reload only swaps the server reference. upsertName adds or renames
 * entries between scans. Readers always get copies or new lists.
 */
package com.velvinex.aap.util;

import com.velvinex.aap.AAPMod;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Tracks players who currently have no online session so admins can target them
 * remotely. The cache is built from two sources:
 *
 * <ol>
 *   <li><b>World save</b>: every file in {@code world/playerdata/*.dat} represents a player who has
 *       joined this world at least once. The UUID is parsed from the filename.</li>
 *   <li><b>Vanilla usercache</b>: {@code usercache.json} is read to attach friendly names. If no
 *       name is known, the first 8 chars of the UUID are used instead.</li>
 * </ol>
 *
 * The cache is rebuilt on {@link #init(MinecraftServer, Path)} and {@link #reload(MinecraftServer)}.
 */
public final class OfflinePlayerManager {

    private static final OfflinePlayerManager INSTANCE = new OfflinePlayerManager();

    /** Known players by UUID; replaced on every rescan. */
    private final Map<UUID, CachedPlayerSummary> cache = new ConcurrentHashMap<>();

    /**
     * Set only by init; until then rescan can list only players from a game-directory usercache.
     */
    private volatile Path worldRoot;
    /**
     * Used only to find who is online, so that those players are left out of the cache.
     */
    private volatile MinecraftServer server;

    private OfflinePlayerManager() {}

    public static OfflinePlayerManager getInstance() {
        return INSTANCE;
    }

    public void init(MinecraftServer server, Path worldRoot) {
        this.server = server;
        this.worldRoot = worldRoot;
        rescan();
    }

    public void reload(MinecraftServer server) {
        // A null server keeps the previous reference rather than clearing it.
        if (server != null) {
            this.server = server;
        }
        rescan();
    }

    /** Returns all cached players, sorted by last-seen desc. */
    public List<CachedPlayerSummary> getAllOfflinePlayers() {
        List<CachedPlayerSummary> list = new ArrayList<>(this.cache.values());
        // Newest first. Entries known only from usercache, or whose file time could not be read,
        // have lastSeen 0 and sort last; for example 5000, 0 and 9000 order as 9000, 5000, 0.
        list.sort(Comparator.comparingLong(CachedPlayerSummary::lastSeen).reversed());
        return list;
    }

    public Map<UUID, CachedPlayerSummary> getCache() {
        // A copy, so callers see a snapshot that later rescans do not change.
        return new HashMap<>(this.cache);
    }

    public void upsertName(UUID id, String name) {
        if (id == null || name == null || name.isBlank()) return;
        long now = System.currentTimeMillis();
        // compute makes the update atomic per UUID. lastSeen never moves backward: an existing
        // 9000 with now 7000 stays 9000. The entry is added whether or not the player is online,
        // and the next rescan rebuilds the cache without it unless a scan source still lists the
        // player.
        this.cache.compute(id, (u, existing) -> new CachedPlayerSummary(
                u, name, existing == null ? now : Math.max(now, existing.lastSeen())));
    }

    // ------------------------------------------------------------------

    private void rescan() {
        // Built in a separate map so that the live cache is replaced only after the whole scan
        // succeeds.
        Map<UUID, CachedPlayerSummary> rebuilt = new HashMap<>();
        try {
            Map<UUID, String> usercache = readUserCache();
            Set<UUID> online = onlineUuids();
            Path playerData = this.worldRoot == null ? null : this.worldRoot.resolve("playerdata");
            if (playerData != null && Files.isDirectory(playerData)) {
                try (Stream<Path> files = Files.list(playerData)) {
                    files.filter(p -> {
                                String fn = p.getFileName().toString();
                                // Keeps only names that end in ".dat", so backup copies ending in
                                // ".dat_old" are not listed.
                                return fn.endsWith(".dat") && !fn.endsWith(".dat_old");
                            })
                            .forEach(p -> {
                                UUID id = parseUuid(p);
                                // Skips file names that are not UUIDs and players who are online
                                // at scan time.
                                if (id == null || online.contains(id)) return;
                                long lastSeen = lastModified(p);
                                // With no usercache name, the first 8 characters of the UUID are
                                // shown, so "123e4567-e89b-12d3-a456-426614174000" displays as
                                // "123e4567".
                                String name = usercache.getOrDefault(id, id.toString().substring(0, 8));
                                rebuilt.put(id, new CachedPlayerSummary(id, name, lastSeen));
                            });
                }
            }
            // Merge usercache names for entries with no .dat (e.g. fresh worlds)
            for (Map.Entry<UUID, String> e : usercache.entrySet()) {
                // Players who appear only in usercache are added with lastSeen 0, unless they are
                // online or were already found through a ".dat" file.
                if (online.contains(e.getKey())) continue;
                if (rebuilt.containsKey(e.getKey())) continue;
                rebuilt.put(e.getKey(), new CachedPlayerSummary(e.getKey(), e.getValue(), 0L));
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to scan offline players, cache left empty", e);
            // On any scan failure the cache is emptied rather than left with stale entries.
            this.cache.clear();
            return;
        }
        // Clearing before putAll drops names that upsertName added since the last scan unless this
        // scan found them again.
        this.cache.clear();
        this.cache.putAll(rebuilt);
    }

    private Set<UUID> onlineUuids() {
        Set<UUID> out = new HashSet<>();
        MinecraftServer srv = this.server;
        if (srv != null) {
            // Snapshot of the players connected when the scan starts.
            for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
                out.add(p.getUUID());
            }
        }
        return out;
    }

    private static UUID parseUuid(Path file) {
        String fn = file.getFileName().toString();
        int dot = fn.lastIndexOf('.');
        // Strips everything from the last dot, so "<uuid>.dat" becomes "<uuid>"; a name with no
        // dot is parsed whole.
        String base = dot >= 0 ? fn.substring(0, dot) : fn;
        try {
            return UUID.fromString(base);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static long lastModified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (Exception ignored) {
            // 0 on failure, which sorts the player last.
            return 0L;
        }
    }

    private Map<UUID, String> readUserCache() {
        Map<UUID, String> result = new HashMap<>();
        Path path = locateUserCache();
        if (path == null) return result;
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(r);
            // Expects a top-level array of objects carrying "uuid" and "name"; any other root
            // shape yields no names.
            if (!root.isJsonArray()) return result;
            for (JsonElement el : root.getAsJsonArray()) {
                if (!el.isJsonObject()) continue;
                JsonObject obj = el.getAsJsonObject();
                if (!obj.has("uuid") || !obj.has("name")) continue;
                // A bad UUID or value type skips only that element; blank names are dropped.
                try {
                    UUID id = UUID.fromString(obj.get("uuid").getAsString());
                    String name = obj.get("name").getAsString();
                    if (name != null && !name.isBlank()) result.put(id, name);
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            // A failed read is logged, and whatever was collected so far is still returned.
            AAPMod.LOGGER.warn("Failed to read usercache.json at {}", path, e);
        }
        return result;
    }

    private Path locateUserCache() {
        // Try the game directory first, then locations relative to the world save path.
        try {
            // The game directory is checked first; exceptions from it are ignored so the
            // world-relative paths are still tried.
            Path gameDir = FMLPaths.GAMEDIR.get();
            if (gameDir != null) {
                Path p = gameDir.resolve("usercache.json");
                if (Files.exists(p)) return p;
            }
        } catch (Exception ignored) {}
        // Then the world root itself, and then its parent directory.
        if (this.worldRoot != null) {
            Path p = this.worldRoot.resolve("usercache.json");
            if (Files.exists(p)) return p;
            Path parent = this.worldRoot.getParent();
            if (parent != null) {
                Path up = parent.resolve("usercache.json");
                if (Files.exists(up)) return up;
            }
        }
        // No file found means an empty name map, so only UUID-prefix names are used.
        return null;
    }

    public record CachedPlayerSummary(UUID id, String name, long lastSeen) {}
}
