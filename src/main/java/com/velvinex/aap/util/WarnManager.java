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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persists staff warnings to {@code warns.json}.
 *
 * <p>Structure: {@code { "<uuid>": [ { "reason": "...", "by": "Staffer", "timestamp": 1234 }, ... ] }}.
 * Timestamps are epoch millis. Indices passed to {@link #removeWarn} are 1-based.
 */
public final class WarnManager {

    private static final WarnManager INSTANCE = new WarnManager();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type STORE_TYPE = new TypeToken<Map<UUID, List<WarnEntry>>>() {}.getType();

    /** A single recorded warning. */
    public record WarnEntry(String reason, String by, long timestamp) {
    }

    /**
     * Each value is a Collections.synchronizedList, so synchronized(list) elsewhere holds the same
     * lock the list's own methods use. A player with no warnings has no key; empty lists are never
     * kept.
     */
    private final Map<UUID, List<WarnEntry>> warns = new ConcurrentHashMap<>();
    private volatile Path file;

    private WarnManager() {
    }

    public static WarnManager getInstance() {
        return INSTANCE;
    }

    /** Resolves the store path and loads it. */
    public void init() {
        file = AAPPaths.data("warns.json");
        load();
    }

    /** Re-reads the store from disk. */
    public void reload() {
        load();
    }

    private void load() {
        warns.clear();
        Path path = file;
        if (path == null || !Files.exists(path)) {
            return;
        }
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Map<UUID, List<WarnEntry>> loaded = GSON.fromJson(r, STORE_TYPE);
            if (loaded != null) {
                for (Map.Entry<UUID, List<WarnEntry>> e : loaded.entrySet()) {
                    if (e.getKey() == null || e.getValue() == null) {
                        continue;
                    }
                    // Loaded entries are rewrapped as synchronized lists so they follow the same
                    // locking as lists created in addWarn. Entries with a null reason are skipped.
                    List<WarnEntry> list = Collections.synchronizedList(new ArrayList<>());
                    for (WarnEntry w : e.getValue()) {
                        if (w != null && w.reason() != null) {
                            list.add(w);
                        }
                    }
                    warns.put(e.getKey(), list);
                }
            }
        } catch (Exception e) {
            // Any read or parse error leaves the map empty rather than half-filled.
            AAPMod.LOGGER.error("Failed to read warns.json, starting empty", e);
            warns.clear();
        }
    }

    /** Atomically (temp-file + move) writes the whole map to disk. */
    private void save() {
        Path path = file;
        if (path == null) {
            return;
        }
        try {
            Files.createDirectories(path.getParent());
            // The temp file sits beside the target so the move stays on one file system.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(new HashMap<>(warns), STORE_TYPE, w);
            }
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFail) {
                // Some file systems reject ATOMIC_MOVE, so a plain replace is used then.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            AAPMod.LOGGER.error("Failed to write warns.json", e);
        }
    }

    /**
     * Appends a new warning for {@code target}.
     *
     * @param target the warned player's UUID
     * @param reason free-text reason
     * @param by     name of the staffer issuing the warn
     */
    public synchronized void addWarn(UUID target, String reason, String by) {
        if (target == null) {
            return;
        }
        // A null reason or staffer becomes "" so the entry survives the null-reason filter in
        // load.
        WarnEntry entry = new WarnEntry(
                reason == null ? "" : reason,
                by == null ? "" : by,
                System.currentTimeMillis());
        warns.computeIfAbsent(target, k -> Collections.synchronizedList(new ArrayList<>())).add(entry);
        save();
    }

    /**
     * Removes the warning at 1-based {@code index} for {@code target}.
     *
     * @return {@code true} if a warning was removed
     */
    public synchronized boolean removeWarn(UUID target, int index1Based) {
        if (target == null) {
            return false;
        }
        List<WarnEntry> list = warns.get(target);
        if (list == null) {
            return false;
        }
        synchronized (list) {
            // Index 1 is the oldest warn, since entries are appended. An index of 0 or below, or
            // one past the size, returns false without saving.
            int idx = index1Based - 1;
            if (idx < 0 || idx >= list.size()) {
                return false;
            }
            list.remove(idx);
            // Drop the key so no empty list stays in the map or on disk.
            if (list.isEmpty()) {
                warns.remove(target);
            }
        }
        save();
        return true;
    }

    /** Removes all warnings for {@code target}. @return the number cleared */
    public synchronized int clearWarns(UUID target) {
        if (target == null) {
            return 0;
        }
        List<WarnEntry> list = warns.remove(target);
        int count = list == null ? 0 : list.size();
        // No write happens when the player had no warnings.
        if (count > 0) {
            save();
        }
        return count;
    }

    /** @return an unmodifiable snapshot of the player's warnings (oldest first). */
    public List<WarnEntry> getWarns(UUID target) {
        if (target == null) {
            return Collections.emptyList();
        }
        List<WarnEntry> list = warns.get(target);
        if (list == null) {
            return Collections.emptyList();
        }
        synchronized (list) {
            return Collections.unmodifiableList(new ArrayList<>(list));
        }
    }

    /** @return how many warnings the player has. */
    public int getWarnCount(UUID target) {
        if (target == null) {
            return 0;
        }
        List<WarnEntry> list = warns.get(target);
        return list == null ? 0 : list.size();
    }

    /**
     * Drops entries strictly older than {@code cutoffMs}, across every player.
     *
     * @return total number of entries removed (players left with none are dropped)
     */
    public synchronized int purgeOlderThan(long cutoffMs) {
        int removed = 0;
        // ConcurrentHashMap iteration tolerates the removal below without throwing
        // ConcurrentModificationException.
        for (Map.Entry<UUID, List<WarnEntry>> e : warns.entrySet()) {
            List<WarnEntry> list = e.getValue();
            if (list == null) {
                continue;
            }
            synchronized (list) {
                int before = list.size();
                // Only strictly older entries are removed, so an entry stamped exactly at cutoffMs
                // is kept.
                list.removeIf(w -> w.timestamp() < cutoffMs);
                removed += before - list.size();
                if (list.isEmpty()) {
                    warns.remove(e.getKey());
                }
            }
        }
        if (removed > 0) {
            save();
        }
        return removed;
    }
}
