/*
 * Keeps an append-only list of admin audit entries in memory and persists it as a pretty-printed
 * JSON array, shared through one static instance. init must run first: it resolves the file path,
 * loads existing entries and drops expired ones, and until then save returns without writing
 * because the path is null. Each enabled record call appends an entry and calls markDirty, which
 * writes at once only if at least three seconds have passed since the last successful save.
 * Otherwise the entry waits in memory for a later record or flush. recent and forTarget copy the
 * list under its lock and then order or filter the copy outside it.
 */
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
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * 审计日志：记录管理员操作（操作者 / 操作 / 目标 / 详情 / 时间）。写入 {@code audit.json}（JSON 数组）。
 * 新条目追加到内存，按去抖写盘（避免频繁 IO）。日志量受保留天数约束。
 */
public final class AuditLog {

    private static final AuditLog INSTANCE = new AuditLog();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type STORE_TYPE = new TypeToken<List<Entry>>() {}.getType();

    /**
     * Minimum gap between writes triggered by markDirty; with 3000 ms, an entry recorded 1200 ms
     * after a save stays only in memory until a later record outside the window or a flush.
     */
    private static final long SAVE_DEBOUNCE_MS = 3000L;

    /** Audit 条目（不可变记录，gson 可直接序列化到 audit.json）。 */
    public record Entry(long time, String actor, String action, String target, String targetId, String detail) {
    }

    /**
     * The synchronized wrapper covers single calls such as add, but copying and removeIf iterate,
     * so those are wrapped in explicit synchronized blocks on this same list.
     */
    private final List<Entry> entries = Collections.synchronizedList(new ArrayList<>());
    private volatile Path file;
    private volatile boolean dirty;
    /**
     * Starts at 0 after init, so the first markDirty always writes because now minus 0 exceeds the
     * gap.
     */
    private volatile long lastSave;

    private AuditLog() {}

    public static AuditLog getInstance() {
        return INSTANCE;
    }

    public void init() {
        this.file = AAPPaths.data("audit.json");
        this.dirty = false;
        this.lastSave = 0L;
        // Loading before pruning lets entries that expired while the server was down be dropped;
        // if any are removed, prune marks dirty and may rewrite the file immediately.
        load();
        prune();
    }

    /**
     * Replaces the in-memory list with the file's contents; null elements and entries with a null
     * action are skipped, and any read or parse failure leaves the list empty rather than partly
     * filled.
     */
    private void load() {
        entries.clear();
        Path f = file;
        if (f == null || !Files.exists(f)) {
            return;
        }
        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            List<Entry> loaded = GSON.fromJson(r, STORE_TYPE);
            if (loaded != null) {
                for (Entry e : loaded) {
                    if (e != null && e.action() != null) {
                        entries.add(e);
                    }
                }
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to read audit.json, starting empty", e);
            entries.clear();
        }
    }

    /**
     * 记录一条审计。actor 为操作玩家（null 时显示为 "?"）；action/target/detail 由调用方组织好文案。
     * 若 {@link AdminConfig#auditLogEnabled} 关闭则不记录。
     */
    public void record(ServerPlayer actor, String action, UUID targetId, String targetName, String detail) {
        String actorName = actor == null ? "?" : actor.getGameProfile().getName();
        record(actorName, action, targetId, targetName, detail);
    }

    /**
     * 记录一条审计（actor 为显示名）。
     */
    public void record(String actorName, String action, UUID targetId, String targetName, String detail) {
        // When disabled, nothing is kept in memory and nothing is written.
        if (!AdminConfig.get().auditLogEnabled) {
            return;
        }
        try {
            // The display target prefers the name, then the UUID string, then empty; targetId is
            // stored separately so forTarget can still match by UUID when a name was given.
            String target = targetName != null
                    ? targetName
                    : (targetId != null ? targetId.toString() : "");
            Entry entry = new Entry(
                    System.currentTimeMillis(),
                    actorName == null ? "?" : actorName,
                    action == null ? "" : action,
                    target,
                    targetId != null ? targetId.toString() : null,
                    detail == null ? "" : detail
            );
            entries.add(entry);
            markDirty();
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to record audit entry", e);
        }
    }

    /**
     * 最近的审计条目（新→旧，最多 {@code limit} 条）。
     */
    public List<Entry> recent(int limit) {
        List<Entry> snapshot;
        synchronized (entries) {
            snapshot = new ArrayList<>(entries);
        }
        Collections.reverse(snapshot);
        // A limit of zero or less returns every entry; otherwise the first limit entries of the
        // reversed copy are returned as a subList view of that copy.
        if (limit > 0 && snapshot.size() > limit) {
            return snapshot.subList(0, limit);
        }
        return snapshot;
    }

    /**
     * 针对某个被操作目标（UUID）的最近审计（新→旧，最多 {@code limit} 条）。
     */
    public List<Entry> forTarget(UUID target, int limit) {
        if (target == null) {
            return Collections.emptyList();
        }
        String id = target.toString();
        List<Entry> snapshot;
        synchronized (entries) {
            snapshot = new ArrayList<>(entries);
        }
        List<Entry> out = new ArrayList<>();
        // Walks the copy from its end so results come newest first, and stops as soon as limit
        // matches are collected.
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            Entry e = snapshot.get(i);
            // Entries with no stored targetId fall back to the display target, which holds the
            // UUID string when record was called without a name.
            if ((e.targetId() != null && e.targetId().equals(id))
                    || (e.targetId() == null && e.target() != null && e.target().equals(id))) {
                out.add(e);
                if (limit > 0 && out.size() >= limit) {
                    return out;
                }
            }
        }
        return out;
    }

    private void markDirty() {
        dirty = true;
        long now = System.currentTimeMillis();
        if (now - lastSave >= SAVE_DEBOUNCE_MS) {
            save();
        }
    }

    /**
     * 立即落盘。落盘前先执行一次过期清理。
     */
    public void flush() {
        // prune may already save through markDirty and clear dirty, in which case the check below
        // skips a second write.
        prune();
        if (dirty) {
            save();
        }
    }

    /**
     * 按保留天数清理过期条目（内存 + 磁盘）。保留 0 表示不限制（永久保留）。
     */
    private void prune() {
        int retentionDays = AdminConfig.get().auditLogRetentionDays;
        if (retentionDays <= 0) {
            return;
        }
        // The product is computed in long; with 30 days the cutoff is now minus 2,592,000,000 ms,
        // a value beyond int range.
        long cutoff = System.currentTimeMillis() - (long) retentionDays * 86_400_000L;
        boolean removed;
        synchronized (entries) {
            removed = entries.removeIf(e -> e.time() < cutoff);
        }
        if (removed) {
            markDirty();
        }
    }

    private void save() {
        Path path = file;
        if (path == null) {
            return;
        }
        List<Entry> snapshot;
        // The copy and the dirty reset happen under the list lock, so an add that arrives after
        // the copy sets dirty again and is written by a later save.
        synchronized (entries) {
            snapshot = new ArrayList<>(entries);
            dirty = false;
        }
        try {
            Files.createDirectories(path.getParent());
            // Writing to a sibling .tmp file and then moving it over the target means an
            // interrupted write never leaves a half-written audit.json in place.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(snapshot, STORE_TYPE, w);
            }
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFail) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
            lastSave = System.currentTimeMillis();
        } catch (IOException e) {
            // Restoring dirty lets a later flush or markDirty retry; lastSave is left unchanged on
            // failure.
            dirty = true;
            AAPMod.LOGGER.error("Failed to write audit.json", e);
        }
    }
}
