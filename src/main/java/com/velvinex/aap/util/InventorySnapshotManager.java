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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Automatic + manual inventory snapshots of a player's main inventory and
 * (optionally) ender chest. Snapshots are taken on an interval (staggered
 * per-player so the whole server isn't dumped on the same tick) and on demand.
 * Each snapshot is stored as a compressed NBT file in a directory keyed by player
 * UUID so it is fully restorable. Cleanup removes snapshots older than a
 * configured number of hours and caps the per-player count.
 */
public final class InventorySnapshotManager {
    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static final InventorySnapshotManager INSTANCE = new InventorySnapshotManager();

    public static InventorySnapshotManager getInstance() {
        return INSTANCE;
    }

    /** One snapshot's metadata. */
    public record SnapshotMeta(long id, long time, String reason, int itemCount) {
    }

    /**
     * Pretty printing keeps index.json readable when opened by hand; readIndex tolerates null
     * entries in it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The full generic type is needed because erasure leaves Gson with no element type for a bare
     * List, and it then could not rebuild SnapshotMeta records.
     */
    private static final Type INDEX_TYPE = new TypeToken<List<SnapshotMeta>>() {
    }.getType();

    /** Last content hash per player, so interval snapshots can skip unchanged inventories. */
    private final Map<UUID, Integer> lastHash = new ConcurrentHashMap<>();

    /**
     * Stays null until init finds a data dir; every method reads it once into a local and no-ops
     * while it is null.
     */
    private volatile Path baseDir;
    /**
     * Only tick reads and advances this, and init resets it.
     */
    private long tickCounter = 0L;

    private InventorySnapshotManager() {
    }

    public void init() {
        try {
            Path dir = AAPPaths.dataDir();
            if (dir != null) {
                this.baseDir = dir.resolve("snapshots");
                Files.createDirectories(this.baseDir);
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to init InventorySnapshotManager base dir", e);
        }
        // With the hashes cleared, the first interval pass after init always writes a snapshot.
        this.lastHash.clear();
        this.tickCounter = 0L;
    }

    /**
     * Called every server tick. Staggers the interval snapshots: on each tick only
     * the players whose {@code floorMod(uuid.hashCode(), interval)} matches
     * the current tick slot get a snapshot, so the load is spread across ticks.
     */
    public void tick(MinecraftServer server) {
        if (server == null || !AdminConfig.get().invSnapshotEnabled) {
            return;
        }
        // Clamped to at least one minute so intervalTicks is never zero, since floorMod by zero
        // throws. At 5 minutes: 5 * 60 * 20 = 6000 ticks.
        int intervalMinutes = Math.max(1, AdminConfig.get().invSnapshotIntervalMinutes);
        long intervalTicks = (long) intervalMinutes * 60L * 20L;
        // Taken before the increment, so tick 0 is slot 0; floorMod keeps the slot in [0,
        // intervalTicks).
        long slot = Math.floorMod(this.tickCounter, intervalTicks);
        this.tickCounter++;

        // snapshotNow catches its own errors, so this mainly guards getting the player list.
        try {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player == null) {
                    continue;
                }
                // floorMod keeps negative hash codes in range, so each player has exactly one slot
                // per interval. A hashCode of -7 with 6000 ticks maps to slot 5993.
                if (Math.floorMod(player.getUUID().hashCode(), intervalTicks) != slot) {
                    continue;
                }
                snapshotNow(player, "interval");
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed during staggered snapshot pass", e);
        }
    }

    /**
     * Capture a snapshot of a player's inventory (+ ender chest when configured).
     * Skipped when snapshots are disabled, and for "interval" snapshots when the
     * inventory is unchanged. The {@code reason} is recorded in the index.
     */
    public void snapshotNow(ServerPlayer player, String reason) {
        if (player == null || !AdminConfig.get().invSnapshotEnabled) {
            return;
        }
        Path base = this.baseDir;
        if (base == null) {
            return;
        }
        // Null or blank reasons become "unknown", so only the exact reason "interval" takes the
        // unchanged-inventory skip below.
        String cause = reason == null || reason.isBlank() ? "unknown" : reason;

        try {
            boolean includeEnder = AdminConfig.get().invSnapshotIncludeEnderChest;
            CompoundTag tag = ItemSerialization.captureInventory(player, includeEnder);
            UUID id = player.getUUID();

            // Skip the write when an interval snapshot finds nothing has actually changed.
            int hash = tag.hashCode();
            // Manual snapshots always write but still update lastHash, so an interval pass right
            // after one finds the hash equal and skips.
            if ("interval".equals(cause)) {
                Integer prev = lastHash.get(id);
                if (prev != null && prev.intValue() == hash) {
                    return;
                }
            }

            Path playerDir = base.resolve(id.toString());
            Files.createDirectories(playerDir);

            // Monotonic, collision-free id: never reuse or roll back a prior id.
            List<SnapshotMeta> index = readIndex(playerDir);
            // Ends as max(now, highest stored id + 1) whatever the index order. With now=1000 and
            // ids 1000 and 1005 stored, the id is 1006.
            long snapshotId = System.currentTimeMillis();
            for (SnapshotMeta m : index) {
                if (m.id() >= snapshotId) {
                    snapshotId = m.id() + 1L;
                }
            }

            // The file name is the id; load and deleteSnapshotFile build the same name.
            Path file = playerDir.resolve(snapshotId + ".nbt");
            ItemSerialization.writeNbt(file, tag);
            // writeNbt logs and swallows its errors, so the file's existence is the only success
            // signal here.
            if (!Files.exists(file)) {
                // Do not record a snapshot row when the writer silently failed.
                return;
            }

            int itemCount = ItemSerialization.listItems(player.registryAccess(), tag).size();
            // The time equals the id, so it can run a few ms ahead of the clock after a bump; list
            // and prune order by it.
            long time = snapshotId;

            index.add(new SnapshotMeta(snapshotId, time, cause, itemCount));
            writeIndex(playerDir, index);
            // Stored only after the file and index are written, so a failed write is retried on
            // the next interval.
            lastHash.put(id, hash);

            // Prune this player's snapshots by age/count while we have them open.
            prunePlayer(id, playerDir, index);
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to snapshot inventory for {}",
                    player.getGameProfile().getName(), e);
        }
    }

    /** A player's snapshots, newest first. */
    public List<SnapshotMeta> list(UUID player) {
        Path base = this.baseDir;
        if (player == null || base == null) {
            return new ArrayList<>();
        }
        Path playerDir = base.resolve(player.toString());
        List<SnapshotMeta> index = readIndex(playerDir);
        // readIndex returns a fresh list, so sorting it here leaves nothing shared.
        index.sort(Comparator.comparingLong(SnapshotMeta::time).reversed());
        return index;
    }

    /** The full compound stored at a snapshot, or null when missing/corrupt. */
    public CompoundTag load(UUID player, long id) {
        Path base = this.baseDir;
        if (player == null || base == null) {
            return null;
        }
        Path file = base.resolve(player.toString()).resolve(id + ".nbt");
        if (!Files.exists(file)) {
            return null;
        }
        // readNbt returns null on a corrupt file, so callers get null both for missing and for
        // unreadable snapshots.
        return ItemSerialization.readNbt(file);
    }

    /**
     * Prune aged-out snapshots and enforce the per-player count cap across every
     * player that has a snapshot directory.
     */
    public void pruneAll() {
        Path base = this.baseDir;
        if (base == null || !Files.exists(base)) {
            return;
        }
        try (Stream<Path> dirs = Files.list(base)) {
            // Collected into a list before the loop runs, so the directory stream is fully read
            // before any pruning.
            List<Path> playerDirs = dirs.filter(Files::isDirectory).toList();
            for (Path playerDir : playerDirs) {
                UUID id = parseUuid(playerDir.getFileName().toString());
                // Directories whose names are not UUIDs are left untouched.
                if (id == null) {
                    continue;
                }
                List<SnapshotMeta> index = readIndex(playerDir);
                prunePlayer(id, playerDir, index);
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to prune snapshots", e);
        }
    }

    /** Drop snapshots older than retentionHours, then cap to maxPerPlayer (newest kept). */
    private void prunePlayer(UUID id, Path playerDir, List<SnapshotMeta> index) {
        try {
            int retentionHours = Math.max(1, AdminConfig.get().invSnapshotRetentionHours);
            int maxPerPlayer = Math.max(1, AdminConfig.get().invSnapshotMaxPerPlayer);
            // The long literal keeps the multiplication from overflowing int. At 24 hours the
            // cutoff is now minus 86,400,000 ms.
            long cutoff = System.currentTimeMillis() - (retentionHours * 3_600_000L);

            // Newest first so the count cap keeps the most recent.
            index.sort(Comparator.comparingLong(SnapshotMeta::time).reversed());

            List<SnapshotMeta> kept = new ArrayList<>();
            boolean changed = false;
            for (SnapshotMeta meta : index) {
                boolean tooOld = meta.time() < cutoff;
                // With a cap of 3 and five fresh entries, the newest three are kept and the other
                // two deleted. Aged-out entries go even when under the cap.
                boolean overCap = kept.size() >= maxPerPlayer;
                if (tooOld || overCap) {
                    // A failed delete is only logged, and the entry still leaves the index.
                    deleteSnapshotFile(playerDir, meta.id());
                    changed = true;
                } else {
                    kept.add(meta);
                }
            }
            // The index is rewritten only when something was removed.
            if (changed) {
                writeIndex(playerDir, kept);
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to prune snapshots for {}", id, e);
        }
    }

    private void deleteSnapshotFile(Path playerDir, long id) {
        try {
            Files.deleteIfExists(playerDir.resolve(id + ".nbt"));
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to delete snapshot file {}.nbt", id, e);
        }
    }

    /** The per-player index.json, or an empty list when missing or unreadable. */
    private List<SnapshotMeta> readIndex(Path playerDir) {
        Path indexFile = playerDir.resolve("index.json");
        if (!Files.exists(indexFile)) {
            return new ArrayList<>();
        }
        try (Reader r = Files.newBufferedReader(indexFile, StandardCharsets.UTF_8)) {
            List<SnapshotMeta> loaded = GSON.fromJson(r, INDEX_TYPE);
            if (loaded == null) {
                return new ArrayList<>();
            }
            // Drop any null entries a hand-edited/partial index.json could contain.
            List<SnapshotMeta> out = new ArrayList<>();
            for (SnapshotMeta m : loaded) {
                if (m != null) {
                    out.add(m);
                }
            }
            return out;
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to read snapshot index {}", indexFile, e);
            return new ArrayList<>();
        }
    }

    /** Atomically persist the per-player index.json (temp + move). */
    private void writeIndex(Path playerDir, List<SnapshotMeta> index) {
        Path indexFile = playerDir.resolve("index.json");
        try {
            Files.createDirectories(playerDir);
            // Writing to a sibling temp file and then moving it means index.json is only ever
            // replaced by a complete file.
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
            AAPMod.LOGGER.error("Failed to write snapshot index {}", indexFile, e);
        }
    }

    private static UUID parseUuid(String s) {
        try {
            return UUID.fromString(s);
        } catch (Exception e) {
            return null;
        }
    }
}
