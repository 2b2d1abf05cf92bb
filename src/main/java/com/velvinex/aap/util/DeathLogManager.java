/*
 * Saves a snapshot of a player's inventory at death as one NBT file per death under deaths/<uuid>,
 * next to an index.json that lists each death's metadata. init must set the base directory first;
 * until it does, the other public methods return early, empty or null. recordDeath captures the
 * inventory, writes the NBT, appends to the index, rewrites it and then prunes that player.
 * pruneAll applies the same per-player pruning to every directory whose name parses as a UUID.
 * Nothing is cached: each call reads index.json from disk again, and list uses only the index
 * while loadInventory goes straight to the NBT file by id.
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
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * 死亡快照管理器：在玩家死亡时抓取 inventory（+可选 ender chest），按
 * {@code deaths/<uuid>/<id>.nbt} 落盘，并维护 {@code index.json} 列表。
 *
 * <p>清理策略：超过 {@link AdminConfig#deathLogRetentionDays}
 * 或超过 {@link AdminConfig#deathLogMaxPerPlayer} 条数后，删除最旧记录。
 */
public final class DeathLogManager {

    /** 死亡条目元数据（存入 index.json）。 */
    public record DeathEntry(long id, long time, String dim, double x, double y, double z, String cause, int itemCount) {
    }

    private static final DeathLogManager INSTANCE = new DeathLogManager();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type INDEX_TYPE = new TypeToken<List<DeathEntry>>() {}.getType();

    /**
     * Stays null if the data directory is unavailable or cannot be created, which turns recording
     * and listing into no-ops.
     */
    private volatile Path baseDir;

    private DeathLogManager() {}

    public static DeathLogManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        try {
            Path dir = AAPPaths.dataDir();
            if (dir != null) {
                this.baseDir = dir.resolve("deaths");
                Files.createDirectories(baseDir);
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to init DeathLogManager base dir", e);
        }
    }

    public void recordDeath(ServerPlayer player, String cause) {
        // Returns before any disk access when the player is null or death logging is disabled in
        // config.
        if (player == null || !AdminConfig.get().deathLogEnabled) {
            return;
        }
        Path base = baseDir;
        if (base == null) {
            return;
        }
        try {
            boolean includeEnder = AdminConfig.get().invSnapshotIncludeEnderChest;
            CompoundTag tag = ItemSerialization.captureInventory(player, includeEnder);
            UUID uuid = player.getUUID();
            Path playerDir = base.resolve(uuid.toString());
            Files.createDirectories(playerDir);

            List<DeathEntry> index = readIndex(playerDir);

            // Starting from the current time, the id is bumped past any existing id that is not
            // smaller; with now at 5000 and stored ids 5000 and 5001, it ends at 5002, so it is
            // larger than every id already in this player's index.
            long id = System.currentTimeMillis();
            for (DeathEntry existing : index) {
                if (existing.id() >= id) {
                    id = existing.id() + 1L;
                }
            }
            Path file = playerDir.resolve(id + ".nbt");
            ItemSerialization.writeNbt(file, tag);
            // If the NBT file is not present after writing, the death is skipped and no index
            // entry is added.
            if (!Files.exists(file)) {
                return;
            }
            // Stores the number of entries listItems returns for the captured tag.
            int itemCount = ItemSerialization.listItems(player.registryAccess(), tag).size();
            String readableCause = (cause == null || cause.isBlank()) ? "unknown" : cause;
            String dim = dimensionOf(player);
            // The time field reuses the id, so it can run a few milliseconds ahead of the real
            // clock when the id was bumped.
            index.add(new DeathEntry(
                    id, id, dim, player.getX(), player.getY(), player.getZ(),
                    readableCause, itemCount
            ));
            // The index is written before pruning; prunePlayer writes it again only if it removes
            // anything.
            writeIndex(playerDir, index);

            // 记录后立即对该玩家做保留清理。
            prunePlayer(uuid, playerDir, index);
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to record death for {}", player.getGameProfile().getName(), e);
        }
    }

    /** 列出玩家的死亡条目（新→旧）。 */
    public List<DeathEntry> list(UUID player) {
        Path base = baseDir;
        if (player == null || base == null) {
            return new ArrayList<>();
        }
        Path playerDir = base.resolve(player.toString());
        List<DeathEntry> index = readIndex(playerDir);
        // Sorted newest first by time; the list is freshly read, so sorting it touches nothing
        // else.
        index.sort(Comparator.comparingLong(DeathEntry::time).reversed());
        return index;
    }

    /** 读取某次死亡的完整背包 CompoundTag。失败/不存在→null。 */
    public CompoundTag loadInventory(UUID player, long id) {
        Path base = baseDir;
        if (player == null || base == null) {
            return null;
        }
        // Looks the file up directly by id without checking the index, so any id whose file exists
        // can be loaded.
        Path file = base.resolve(player.toString()).resolve(id + ".nbt");
        if (!Files.exists(file)) {
            return null;
        }
        return ItemSerialization.readNbt(file);
    }

    /**
     * 遍历所有玩家的死亡日志做清理，删除超过保留天数 / 超过留存上限的旧快照。
     */
    public void pruneAll() {
        Path base = baseDir;
        if (base == null || !Files.exists(base)) {
            return;
        }
        try (Stream<Path> dirs = Files.list(base)) {
            // Collected eagerly so the directory stream is consumed before any pruning deletes
            // files inside the subdirectories.
            List<Path> playerDirs = dirs.filter(p -> Files.isDirectory(p)).toList();
            for (Path playerDir : playerDirs) {
                UUID id = parseUuid(playerDir.getFileName().toString());
                // Directories whose names do not parse as a UUID are skipped.
                if (id == null) {
                    continue;
                }
                List<DeathEntry> index = readIndex(playerDir);
                prunePlayer(id, playerDir, index);
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to prune death logs", e);
        }
    }

    /** 对单个玩家的索引按保留天数 / 留存上限做清理，删除过期或超额的最旧快照。 */
    private void prunePlayer(UUID id, Path playerDir, List<DeathEntry> index) {
        try {
            // Both limits are clamped to at least 1, so a configured zero or negative value acts
            // as one day and one entry rather than turning pruning off.
            int retentionDays = Math.max(1, AdminConfig.get().deathLogRetentionDays);
            int maxPerPlayer = Math.max(1, AdminConfig.get().deathLogMaxPerPlayer);
            long cutoff = System.currentTimeMillis() - (long) retentionDays * 86_400_000L;
            // Sorting newest first lets the count cap keep the most recent deaths; with a cap of 3
            // and five recent entries, the first three are kept and the two oldest are deleted.
            index.sort(Comparator.comparingLong(DeathEntry::time).reversed());
            List<DeathEntry> kept = new ArrayList<>();
            boolean changed = false;
            for (DeathEntry meta : index) {
                boolean tooOld = meta.time() < cutoff;
                // Entries that are too old are not added to kept, so they never count toward the
                // cap.
                boolean overCap = kept.size() >= maxPerPlayer;
                if (tooOld || overCap) {
                    deleteDeathFile(playerDir, meta.id());
                    changed = true;
                } else {
                    kept.add(meta);
                }
            }
            // When nothing was removed the index file is left as it is; note that the sort above
            // still reorders the caller's list.
            if (changed) {
                writeIndex(playerDir, kept);
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to prune death logs for {}", id, e);
        }
    }

    private void deleteDeathFile(Path playerDir, long id) {
        try {
            // A file that is already missing is not treated as an error.
            Files.deleteIfExists(playerDir.resolve(id + ".nbt"));
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to delete death file {}.nbt", id, e);
        }
    }

    /**
     * Returns a new mutable list in every case, because callers sort it and add to it; null
     * elements are dropped, and a missing or unreadable index gives an empty list.
     */
    private List<DeathEntry> readIndex(Path playerDir) {
        Path indexFile = playerDir.resolve("index.json");
        if (!Files.exists(indexFile)) {
            return new ArrayList<>();
        }
        try (Reader r = Files.newBufferedReader(indexFile, StandardCharsets.UTF_8)) {
            List<DeathEntry> loaded = GSON.fromJson(r, INDEX_TYPE);
            if (loaded == null) {
                return new ArrayList<>();
            }
            List<DeathEntry> out = new ArrayList<>();
            for (DeathEntry e : loaded) {
                if (e != null) {
                    out.add(e);
                }
            }
            return out;
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to read death index {}", indexFile, e);
            return new ArrayList<>();
        }
    }

    /**
     * Uses the same temp-file-then-move pattern as the audit log, falling back to a non-atomic
     * replace; a write failure is only logged.
     */
    private void writeIndex(Path playerDir, List<DeathEntry> index) {
        Path indexFile = playerDir.resolve("index.json");
        try {
            Files.createDirectories(playerDir);
            Path tmp = indexFile.resolveSibling(indexFile.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(index, INDEX_TYPE, w);
            }
            try {
                Files.move(tmp, indexFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFail) {
                Files.move(tmp, indexFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            AAPMod.LOGGER.error("Failed to write death index {}", indexFile, e);
        }
    }

    /**
     * Falls back to an empty string if the dimension lookup throws.
     */
    private static String dimensionOf(ServerPlayer player) {
        try {
            return player.serverLevel().dimension().location().toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null instead of throwing for names that are not UUIDs.
     */
    private static UUID parseUuid(String s) {
        try {
            return UUID.fromString(s);
        } catch (Exception e) {
            return null;
        }
    }
}
