package com.velvinex.aap.util;

import com.velvinex.aap.AAPMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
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

/**
 * Persistent record of muted players stored as JSON.
 *
 * <p>Each entry carries the mute reason, the staff member who issued it, the
 * mute timestamp, and the expiration timestamp (zero for permanent). Expired
 * entries are removed lazily on read.
 */
public final class MuteManager {

    private static final MuteManager INSTANCE = new MuteManager();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keys are UUID strings in the file and are parsed back on load.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, MuteEntry>>() { }.getType();

    /**
     * Mute fields: {@code reason}, {@code by}, {@code mutedAt}, {@code expiresAt}
     * (0 for permanent).
     */
    public record MuteEntry(String reason, String by, long mutedAt, long expiresAt) {
        /** @return true if this mute never expires */
        public boolean permanent() { return expiresAt <= 0L; }
        /** @return true if this timed mute has elapsed */
        public boolean expired() { return !permanent() && System.currentTimeMillis() >= expiresAt; }
        /** @return remaining duration in ms, or {@link Long#MAX_VALUE} if permanent */
        public long remainingMs() {
            // Clamped at zero, so an elapsed mute reports 0, never a negative time.
            return permanent() ? Long.MAX_VALUE : Math.max(0L, expiresAt - System.currentTimeMillis());
        }
    }

    private final Map<UUID, MuteEntry> mutes = new ConcurrentHashMap<>();
    private volatile Path file;

    private MuteManager() { }

    public static MuteManager getInstance() { return INSTANCE; }

    /** Loads the persisted store from {@code mutes.json}. */
    public void init() {
        this.file = AAPPaths.data("mutes.json");
        load();
    }

    /** Reloads the store from disk. */
    public void reload() {
        // A reload before init sets the path, so the file is still read.
        if (file == null) file = AAPPaths.data("mutes.json");
        load();
    }

    /**
     * Mutes the supplied UUID with the given reason. Overwrites any existing
     * mute entry. A non-positive duration produces a permanent mute.
     */
    public void mute(UUID target, String by, String reason, long durationMs) {
        if (target == null) return;
        long now = System.currentTimeMillis();
        // Zero or negative gives a permanent mute. At now 1000, a 30000 ms mute expires at 31000.
        long expiresAt = durationMs <= 0L ? 0L : now + durationMs;
        mutes.put(target, new MuteEntry(reason == null ? "" : reason,
                by == null ? "" : by, now, expiresAt));
        save();
    }

    /**
     * Lifts the mute on the supplied UUID.
     *
     * @return true if an entry was removed
     */
    public boolean unmute(UUID target) {
        if (target == null) return false;
        boolean removed = mutes.remove(target) != null;
        // The file is rewritten only when something was removed.
        if (removed) save();
        return removed;
    }

    /** @return true if the UUID currently has an active (non-expired) mute */
    public boolean isMuted(UUID target) {
        if (target == null) return false;
        MuteEntry entry = mutes.get(target);
        if (entry == null) return false;
        // Expiry is applied here: the check itself removes the entry and rewrites the file, so a
        // read can cause a disk write.
        if (entry.expired()) {
            mutes.remove(target);
            save();
            return false;
        }
        return true;
    }

    /** @return the active mute entry, or {@code null} if not muted / expired */
    public MuteEntry getMute(UUID target) {
        if (target == null) return null;
        MuteEntry entry = mutes.get(target);
        if (entry == null) return null;
        // Same lazy removal and rewrite as isMuted.
        if (entry.expired()) {
            mutes.remove(target);
            save();
            return null;
        }
        return entry;
    }

    private void load() {
        mutes.clear();
        Path path = file;
        if (path == null || !Files.exists(path)) return;
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Map<String, MuteEntry> raw = GSON.fromJson(r, MAP_TYPE);
            if (raw != null) {
                for (Map.Entry<String, MuteEntry> e : raw.entrySet()) {
                    if (e.getValue() == null) continue;
                    try {
                        // Keys that are not valid UUIDs are dropped, and null values are skipped
                        // above.
                        mutes.put(UUID.fromString(e.getKey()), e.getValue());
                    } catch (IllegalArgumentException ignored) { }
                }
            }
        } catch (Exception ex) {
            // The map was cleared before reading, so a parse failure leaves nobody muted.
            AAPMod.LOGGER.error("Failed to read mutes from {}", path, ex);
        }
    }

    /**
     * Synchronized so concurrent saves never use the .tmp file at once. The snapshot is taken
     * inside the lock, so each write reflects the map at that moment. Writes run on the caller's
     * thread, and failures are only logged.
     */
    private synchronized void save() {
        Path path = file;
        if (path == null) return;
        Map<String, MuteEntry> raw = new HashMap<>();
        for (Map.Entry<UUID, MuteEntry> e : mutes.entrySet()) {
            raw.put(e.getKey().toString(), e.getValue());
        }
        try {
            Files.createDirectories(path.getParent());
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(raw, MAP_TYPE, w);
            }
            try {
                // If the atomic move throws, a plain replacing move is tried so the write still
                // lands.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            AAPMod.LOGGER.error("Failed to write mutes to {}", path, ex);
        }
    }
}
