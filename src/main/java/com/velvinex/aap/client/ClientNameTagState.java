package com.velvinex.aap.client;

import com.velvinex.aap.util.NameTagStyle;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side cache of player name-tag styles, read by {@link NameTagRenderer}
 * during rendering.
 */
public final class ClientNameTagState {

    /**
     * Concurrent map and volatile flag let sync writes and render-time reads run on different
     * threads without locking.
     */
    private static final Map<UUID, NameTagStyle> STYLES = new ConcurrentHashMap<>();
    private static volatile boolean hideBehindWalls;

    private ClientNameTagState() {
    }

    /** Replace all cached styles with the given map. */
    public static void applyFullSync(Map<UUID, NameTagStyle> styles) {
        // Cleared before the null check, so a null map empties the cache. Null ids, null styles
        // and no-op styles are never stored, so get returns either null or a non-no-op style.
        STYLES.clear();
        if (styles == null) return;
        for (Map.Entry<UUID, NameTagStyle> e : styles.entrySet()) {
            UUID id = e.getKey();
            NameTagStyle style = e.getValue();
            if (id != null && style != null && !style.isNoOp()) {
                STYLES.put(id, style);
            }
        }
    }

    /** Incremental update; a missing or no-op style removes the entry. */
    public static void applyUpdate(UUID id, NameTagStyle style) {
        if (id == null) return;
        if (style == null || style.isNoOp()) {
            STYLES.remove(id);
        } else {
            STYLES.put(id, style);
        }
    }

    public static NameTagStyle get(UUID id) {
        // A null id yields null; ConcurrentHashMap itself rejects null keys.
        return id == null ? null : STYLES.get(id);
    }

    public static void clear() {
        STYLES.clear();
        // Also resets hideBehindWalls, so a new connection starts with tags visible until a full
        // sync says otherwise.
        hideBehindWalls = false;
    }

    /** Whether name tags of players out of the local player's sight are hidden (from the full sync). */
    public static void setHideBehindWalls(boolean hide) { hideBehindWalls = hide; }

    public static boolean isHideBehindWalls() { return hideBehindWalls; }
}
