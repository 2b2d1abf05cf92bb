/*
 * Records each item a player drops in an in-memory per-player list and writes those lists to
 * drops/<uuid>.nbt in batches. A player's list is read from disk into the cache on first use and
 * served from memory after that; recordDrop appends an entry, prunes by age and count, and marks
 * the player dirty. tick calls flush on every fortieth call, and flush rewrites each dirty
 * player's whole list; nothing is written when a drop is recorded. init must run first: it sets
 * the base directory and clears the cache, the dirty set and the counter, so drops still unflushed
 * at that point are discarded.
 */
package com.velvinex.aap.util;

import com.velvinex.aap.AAPMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * 掉落记录管理器：每位玩家一个 .nbt（CompoundTag），以长整型 id（
 * 单调递增，取 System.currentTimeMillis()）标识丢弃事件。自动清除阈值：{@link AdminConfig#dropLogRetentionHours}
 * 与 {@link AdminConfig#dropLogMaxPerPlayer}，写入时顺带裁剪，超限删最旧。
 *
 * <p>存储结构（单个玩家文件 {@code drops/<uuid>.nbt}）：
 * CompoundTag（通过 {@link ItemSerialization} 读写）内含 ListTag "Drops"，
 * 每个条目：Id(LongTag)、Time(LongTag)、Dim(StringTag)、X(DoubleTag)、
 * Y、Z、Item(CompoundTag，由 ItemSerialization.saveStack 产生)、Count(IntTag)、ItemName(StringTag)。
 */
public final class DropLogManager {

    /** 条目记录（不可变），映射自 .nbt 的 ListTag "Drops"。 */
    public record DropEntry(long id, long time, String dim, double x, double y, double z,
                            CompoundTag item, int count, String itemName) {
    }

    private static final DropLogManager INSTANCE = new DropLogManager();

    /** 每玩家内存缓存：uuid → 条目列表。 */
    private final Map<UUID, List<DropEntry>> cache = new ConcurrentHashMap<>();
    /** 有待写盘的玩家。 */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();

    private volatile Path baseDir;

    /**
     * Counts tick calls since init; flush runs on the 40th, 80th and later multiples.
     */
    private long tickCounter = 0L;

    private DropLogManager() {}

    public static DropLogManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        try {
            Path dir = AAPPaths.dataDir();
            if (dir != null) {
                this.baseDir = dir.resolve("drops");
                Files.createDirectories(baseDir);
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to init DropLogManager base dir", e);
        }
        cache.clear();
        dirty.clear();
        tickCounter = 0L;
    }

    /**
     * 服务器 tick。每 40 tick（约 2 秒）刷写一次脏玩家。
     */
    public void tick() {
        tickCounter++;
        if (tickCounter % 40L == 0L) {
            flush();
        }
    }

    /** 把脏缓存刷写到 .nbt。记录时不逐条写盘，由 tick 定期落盘。 */
    public void flush() {
        if (baseDir == null || dirty.isEmpty()) {
            return;
        }
        // Iterates over a copy of the set and removes each player before saving, so a drop
        // recorded during the save adds the player back for the next flush.
        for (UUID id : new ArrayList<>(dirty)) {
            dirty.remove(id);
            List<DropEntry> list = cache.get(id);
            if (list != null) {
                save(id, list);
            }
        }
    }

    /** 记录一次丢弃。 */
    public void recordDrop(ServerPlayer player, ItemStack stack) {
        // Empty stacks, a null player and a disabled drop log record nothing.
        if (player == null || stack == null || stack.isEmpty() || !AdminConfig.get().dropLogEnabled) {
            return;
        }
        if (baseDir == null) {
            return;
        }
        try {
            UUID id = player.getUUID();
            String dim = dimensionOf(player);
            CompoundTag item = ItemSerialization.saveStack(player.registryAccess(), stack);
            String itemName = stack.getHoverName().getString();

            // May read the player's file the first time; after that it returns the cached list,
            // which is then changed in place.
            List<DropEntry> list = load(id);
            // 长整型 id 单调递增（自增，避免撞车）。
            long entryId = System.currentTimeMillis();
            for (DropEntry e : list) {
                if (e.id() >= entryId) {
                    entryId = e.id() + 1L;
                }
            }
            DropEntry entry = new DropEntry(
                    entryId, System.currentTimeMillis(), dim,
                    player.getX(), player.getY(), player.getZ(),
                    item, stack.getCount(), itemName
            );
            list.add(entry);
            // 写入时即时按阈值裁剪。
            prune(id, list);
            dirty.add(id);
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to record drop for {}", player.getGameProfile().getName(), e);
        }
    }

    /** 按 id 倒序列出玩家的条目（新→旧）。 */
    public List<DropEntry> list(UUID player) {
        if (player == null || baseDir == null) {
            return new ArrayList<>();
        }
        // Copying keeps the sort from reordering the cached list.
        List<DropEntry> list = new ArrayList<>(load(player));
        list.sort(Comparator.comparingLong(DropEntry::id).reversed());
        return list;
    }

    /** 按 id 拿条目（不存在→null）。 */
    public DropEntry get(UUID player, long id) {
        if (player == null || baseDir == null) {
            return null;
        }
        for (DropEntry e : load(player)) {
            if (e.id() == id) {
                return e;
            }
        }
        return null;
    }

    /** 从缓存取玩家列表（必要时读盘）。 */
    private List<DropEntry> load(UUID id) {
        // computeIfAbsent reads each player's file at most once; a missing or unreadable file
        // caches an empty list.
        return cache.computeIfAbsent(id, this::readFile);
    }

    private List<DropEntry> readFile(UUID id) {
        List<DropEntry> out = new ArrayList<>();
        Path base = baseDir;
        if (base == null) {
            return out;
        }
        Path file = base.resolve(id + ".nbt");
        if (!Files.exists(file)) {
            return out;
        }
        CompoundTag root = ItemSerialization.readNbt(file);
        if (root == null) {
            return out;
        }
        // Keys missing from an element read back as zero, an empty string or an empty compound.
        ListTag drops = root.getList("Drops", Tag.TAG_COMPOUND);
        for (int i = 0; i < drops.size(); i++) {
            CompoundTag t = drops.getCompound(i);
            out.add(new DropEntry(
                    t.getLong("Id"),
                    t.getLong("Time"),
                    t.getString("Dim"),
                    t.getDouble("X"),
                    t.getDouble("Y"),
                    t.getDouble("Z"),
                    t.getCompound("Item"),
                    t.getInt("Count"),
                    t.getString("ItemName")
            ));
        }
        return out;
    }

    private void save(UUID id, List<DropEntry> list) {
        Path base = baseDir;
        if (base == null) {
            return;
        }
        // Rebuilds the whole file from the list each time; a null dimension or item name is stored
        // as an empty string and a null item as an empty compound.
        CompoundTag root = new CompoundTag();
        ListTag drops = new ListTag();
        for (DropEntry e : list) {
            CompoundTag t = new CompoundTag();
            t.putLong("Id", e.id());
            t.putLong("Time", e.time());
            t.putString("Dim", e.dim() == null ? "" : e.dim());
            t.putDouble("X", e.x());
            t.putDouble("Y", e.y());
            t.putDouble("Z", e.z());
            t.put("Item", e.item() == null ? new CompoundTag() : e.item());
            t.putInt("Count", e.count());
            t.putString("ItemName", e.itemName() == null ? "" : e.itemName());
            drops.add(t);
        }
        root.put("Drops", drops);
        ItemSerialization.writeNbt(base.resolve(id + ".nbt"), root);
    }

    /** 按保留时间与最大条目数阈值裁剪；两者同时生效。 */
    private void prune(UUID id, List<DropEntry> list) {
        int retentionHours = Math.max(1, AdminConfig.get().dropLogRetentionHours);
        int maxPerPlayer = Math.max(1, AdminConfig.get().dropLogMaxPerPlayer);
        // With 24 hours the cutoff is now minus 86,400,000 ms; the time limit is applied before
        // the count limit.
        long cutoff = System.currentTimeMillis() - (long) retentionHours * 3_600_000L;
        list.removeIf(e -> e.time() < cutoff);
        if (list.size() > maxPerPlayer) {
            // 删最旧的，保留最新的 maxPerPlayer 条。
            list.sort(Comparator.comparingLong(DropEntry::id));
            int excess = list.size() - maxPerPlayer;
            list.subList(0, excess).clear();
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
}
