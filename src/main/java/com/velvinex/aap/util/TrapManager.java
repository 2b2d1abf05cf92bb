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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Staff trap registry.
 *
 * <p>{@code /trap <player>} secretly plants one ore block — {@code diamond_ore} by default — at a
 * random location near the target, recording the replaced block. Breaking that block can later be
 * recorded against the breaker. State persists in {@code traps.json}.
 */
public final class TrapManager {

    private static final TrapManager INSTANCE = new TrapManager();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type LIST_TYPE = new TypeToken<List<Trap>>() {
    }.getType();

    /** Random placement attempts before giving up on a spot. */
    private static final int PLACEMENT_ATTEMPTS = 400;

    /**
     * Copy-on-write lets lookups and save() iterate a stable snapshot while other threads add or
     * remove traps.
     */
    private final List<Trap> traps = new CopyOnWriteArrayList<>();
    private final Random random = new Random();

    private volatile Path file;
    private volatile boolean dirty;

    private TrapManager() {
    }

    public static TrapManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        file = AAPPaths.data("traps.json");
        load();
    }

    public void reload() {
        init();
    }

    public enum PlaceResult {OK, NO_SPOT, TARGET_OFFLINE}

    /**
     * Plants a trap near {@code target}, at least four blocks <b>below</b> the target's feet.
     *
     * @param oreId registry id of the ore block (e.g. {@code minecraft:diamond_ore});
     *              {@code null}/blank falls back to {@link AdminConfig.Data#trapOre}.
     */
    public PlaceResult place(ServerPlayer admin, ServerPlayer target, String oreId) {
        if (target == null) return PlaceResult.TARGET_OFFLINE;
        AdminConfig.Data cfg = AdminConfig.get();
        ServerLevel level = target.serverLevel();
        BlockPos origin = target.blockPosition();

        Block ore = resolveBlock(oreId == null || oreId.isBlank() ? cfg.trapOre : oreId);
        if (ore == null) ore = Blocks.DIAMOND_ORE;

        // The lower bound never drops below 4. The upper bound is forced above the lower one, so
        // an inverted or equal config still yields a non-empty range.
        int minD = Math.max(4, cfg.trapMinDistance);
        int maxD = Math.max(minD + 1, cfg.trapMaxDistance);

        for (int i = 0; i < PLACEMENT_ATTEMPTS; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // This distance is horizontal only, in the XZ plane. Depth comes separately from the Y
            // range below.
            double dist = minD + random.nextDouble() * (maxD - minD);
            int x = origin.getX() + (int) Math.round(Math.cos(angle) * dist);
            int z = origin.getZ() + (int) Math.round(Math.sin(angle) * dist);

            int yMin = Math.max(level.getMinBuildHeight() + 2, cfg.trapMinY);
            // Cap by both the configured ceiling and a few blocks below the target; skip this
            // attempt if no valid range remains.
            int yMax = Math.min(origin.getY() - 4, cfg.trapMaxY);
            // Equal bounds are skipped too, so at least two candidate heights must remain.
            // nextInt's bound of yMax - yMin + 1 makes yMax itself reachable.
            if (yMax <= yMin) continue;
            int y = yMin + random.nextInt(yMax - yMin + 1);
            BlockPos pos = new BlockPos(x, y, z);

            if (!level.isLoaded(pos)) continue;
            // This reads 27 blocks per attempt, so a fully failed search costs up to 400 × 27 =
            // 10,800 block reads.
            if (!isSealedStone(level, pos)) continue;

            // Only replace solid plain stone (never lava/water/air).
            BlockState previous = level.getBlockState(pos);
            // The replaced block's id is captured before the overwrite so clear() can put it back
            // later.
            String previousId = key(previous.getBlock());
            level.setBlockAndUpdate(pos, ore.defaultBlockState());

            // The target is stored as a UUID string. clear() filters by comparing against
            // UUID.toString().
            traps.add(new Trap(
                    System.currentTimeMillis(),
                    target.getUUID().toString(),
                    target.getGameProfile().getName(),
                    admin == null ? "console" : admin.getGameProfile().getName(),
                    level.dimension().location().toString(),
                    x, y, z,
                    key(ore),
                    previousId,
                    false,
                    0L,
                    ""
            ));
            // markDirty writes the file immediately, so every successful placement hits disk.
            markDirty();
            return PlaceResult.OK;
        }
        return PlaceResult.NO_SPOT;
    }

    /**
     * True when the block AND all 26 neighbours are solid, non-fluid plain stone — i.e. the block
     * is fully enclosed in rock with no air pocket or fluid next to it.
     */
    private static boolean isSealedStone(ServerLevel level, BlockPos pos) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockState st = level.getBlockState(pos.offset(dx, dy, dz));
                    if (st.isAir() || !st.getFluidState().isEmpty() || !isPlainStone(st)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean isPlainStone(BlockState st) {
        Block b = st.getBlock();
        return b == Blocks.STONE || b == Blocks.DEEPSLATE || b == Blocks.TUFF || b == Blocks.GRANITE
                || b == Blocks.DIORITE || b == Blocks.ANDESITE || b == Blocks.NETHERRACK
                || b == Blocks.BASALT || b == Blocks.BLACKSTONE;
    }

    private static Block resolveBlock(String id) {
        try {
            Block b = BuiltInRegistries.BLOCK.get(net.minecraft.resources.ResourceLocation.parse(id));
            // Air is treated as "not resolved", so callers fall back to diamond ore or stone
            // instead of planting or restoring air.
            return (b == null || b == Blocks.AIR) ? null : b;
        } catch (Exception e) {
            // A malformed id makes ResourceLocation.parse throw. That case, like a null id,
            // resolves to null here.
            return null;
        }
    }

    private static String key(Block b) {
        try {
            net.minecraft.resources.ResourceLocation rl = BuiltInRegistries.BLOCK.getKey(b);
            // When no key is found, the id is recorded as plain stone. A later restore would then
            // put stone back.
            return rl == null ? "minecraft:stone" : rl.toString();
        } catch (Exception e) {
            return "minecraft:stone";
        }
    }

    /** Active trap at exactly {@code pos} in {@code dimension}, or null. */
    public Trap activeAt(String dimension, BlockPos pos) {
        for (Trap t : traps) {
            // If two active traps share a position, the earliest-added one wins.
            if (!t.triggered && t.matches(dimension, pos)) return t;
        }
        return null;
    }

    /**
     * Active trap within {@code radius} blocks of {@code pos}. Returns the nearest one, or null.
     */
    public Trap activeNear(String dimension, BlockPos pos, int radius) {
        Trap best = null;
        double bestDist = Double.MAX_VALUE;
        for (Trap t : traps) {
            // Traps in other dimensions are never compared by distance. The strict "<" below keeps
            // the earlier trap on ties.
            if (t.triggered || !t.dimension.equals(dimension)) continue;
            double d = t.distanceTo(pos);
            // This is true 3D distance, including the vertical gap, unlike the horizontal-only
            // placement radius.
            if (d <= radius && d < bestDist) {
                best = t;
                bestDist = d;
            }
        }
        return best;
    }

    /** Marks a trap consumed (detonated). */
    public void markTriggered(Trap trap, String breaker) {
        // A trap is consumed only once: the first breaker and time are kept, and later calls
        // change nothing.
        if (trap == null || trap.triggered) return;
        trap.triggered = true;
        trap.triggeredAt = System.currentTimeMillis();
        trap.triggeredBy = breaker == null ? "?" : breaker;
        markDirty();
    }

    public List<Trap> all() {
        // The list is a copy, but the Trap objects in it are the live, mutable records.
        return Collections.unmodifiableList(new ArrayList<Trap>(traps));
    }

    /**
     * Removes hidden traps, optionally filtered to one player, restoring their blocks where the
     * loaded world allows. Triggered history traps are never cleared.
     */
    public int clear(MinecraftServer server, UUID onlyPlayer) {
        int removed = 0;
        for (Trap t : new ArrayList<Trap>(traps)) {
            if (t.triggered) continue;
            if (onlyPlayer != null && !onlyPlayer.toString().equals(t.target)) continue;
            restore(server, t);
            // The record is dropped even when restore() left the block alone, for example in an
            // unloaded chunk or after the ore was mined.
            traps.remove(t);
            removed++;
        }
        if (removed > 0) markDirty();
        return removed;
    }

    private void restore(MinecraftServer server, Trap t) {
        try {
            ServerLevel level = levelOf(server, t.dimension);
            if (level == null) return;
            BlockPos pos = new BlockPos(t.x, t.y, t.z);
            if (!level.isLoaded(pos)) return; // can't touch unloaded chunks; trap record is dropped anyway
            // Only restore if it still holds OUR ore (someone else may have mined/placed since).
            if (!key(level.getBlockState(pos).getBlock()).equals(t.ore)) return;
            Block previous = resolveBlock(t.previous);
            level.setBlockAndUpdate(pos, (previous != null ? previous : Blocks.STONE).defaultBlockState());
        } catch (Exception e) {
            AAPMod.LOGGER.warn("Failed to restore AAP trap block", e);
        }
    }

    private static ServerLevel levelOf(MinecraftServer server, String dimension) {
        if (server == null) return null;
        try {
            return server.getLevel(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.DIMENSION,
                    net.minecraft.resources.ResourceLocation.parse(dimension)));
        } catch (Exception e) {
            return null;
        }
    }

    private void markDirty() {
        dirty = true;
        // The save is synchronous. dirty stays true only if that write failed, which lets flush()
        // retry later.
        save();
    }

    public void flush() {
        if (dirty) save();
    }

    private void load() {
        // The registry is emptied first, so a missing or unreadable file leaves no traps in
        // memory.
        traps.clear();
        Path p = file;
        if (p == null || !Files.isRegularFile(p)) return;
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            List<Trap> in = GSON.fromJson(r, LIST_TYPE);
            if (in != null) traps.addAll(in);
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to read traps.json", e);
        }
        dirty = false;
    }

    private void save() {
        Path p = file;
        if (p == null) return;
        try {
            Files.createDirectories(p.getParent());
            // The data is written to a sibling temp file and then moved over, so an interrupted
            // write never truncates the existing traps.json.
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(new ArrayList<Trap>(traps), LIST_TYPE, w);
            }
            try {
                Files.move(tmp, p,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception atomicFail) {
                // This non-atomic replace is used where the file system rejects ATOMIC_MOVE.
                Files.move(tmp, p, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            dirty = false;
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to write traps.json", e);
        }
    }

    /** One planted trap. Fields are public for Gson. */
    public static final class Trap {
        public long placedAt;
        public String target;
        public String targetName;
        public String placedBy;
        public String dimension;
        public int x;
        public int y;
        public int z;
        /** Registry id of the ore left behind, e.g. {@code minecraft:diamond_ore}. */
        public String ore;
        /** Registry id of what was replaced. */
        public String previous;
        public boolean triggered;
        public long triggeredAt;
        public String triggeredBy;

        /** No-arg constructor for Gson. */
        public Trap() {
        }

        Trap(long placedAt, String target, String targetName, String placedBy, String dimension,
             int x, int y, int z, String ore, String previous,
             boolean triggered, long triggeredAt, String triggeredBy) {
            this.placedAt = placedAt;
            this.target = target;
            this.targetName = targetName;
            this.placedBy = placedBy;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.ore = ore;
            this.previous = previous;
            this.triggered = triggered;
            this.triggeredAt = triggeredAt;
            this.triggeredBy = triggeredBy;
        }

        public boolean matches(String dim, BlockPos pos) {
            return dimension.equals(dim) && x == pos.getX() && y == pos.getY() && z == pos.getZ();
        }

        /** Straight-line distance to {@code pos}, in blocks (same dimension assumed). */
        public double distanceTo(BlockPos pos) {
            double dx = x - pos.getX();
            double dy = y - pos.getY();
            double dz = z - pos.getZ();
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        /** {@code "x y z"} for chat output. */
        public String coords() {
            return x + " " + y + " " + z;
        }
    }
}
