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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Persists frozen players and pins them in place.
 *
 * <p>Every server tick a frozen player's movement is zeroed and their fall distance reset; once
 * they drift past a small threshold they are snapped back to the anchor they had when frozen.
 *
 * <p>The anchor is a per-player {@code dimension + x/y/z + yaw/pitch} record persisted to
 * {@code freeze.json}, so a freeze survives a server restart. Saves go through a temp file and
 * an atomic move where supported.
 */
public final class FreezeManager {

    private static final FreezeManager INSTANCE = new FreezeManager();

    /**
     * How far (squared blocks) a frozen player may drift from their anchor before we hard-teleport
     * them back.
     */
    private static final double MAX_DRIFT_SQR = 0.05 * 0.05;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, Anchor>>() {}.getType();

    /**
     * ConcurrentHashMap lets tick iterate while commands freeze or release players, without
     * throwing ConcurrentModificationException.
     */
    private final Map<UUID, Anchor> frozen = new ConcurrentHashMap<>();
    private volatile Path file;

    /** Captured where a player stood when they were frozen. */
    public record Anchor(String dimension, double x, double y, double z, float yaw, float pitch) {}

    private FreezeManager() {}

    public static FreezeManager getInstance() {
        return INSTANCE;
    }

    /** Load persisted freezes. */
    public void init() {
        this.file = AAPPaths.data("freeze.json");
        load();
    }

    public void reload() {
        if (this.file == null) {
            this.file = AAPPaths.data("freeze.json");
        }
        load();
    }

    public boolean isFrozen(UUID id) {
        return id != null && frozen.containsKey(id);
    }

    public Set<UUID> frozen() {
        // The copy is a point-in-time snapshot; later freezes do not show up in it.
        return Collections.unmodifiableSet(new HashSet<>(frozen.keySet()));
    }

    /** Toggle a player's freeze state; returns the new state (true = frozen). */
    public boolean toggle(ServerPlayer player) {
        if (player == null) return false;
        boolean nowFrozen = !frozen.containsKey(player.getUUID());
        setFrozen(player, nowFrozen);
        return nowFrozen;
    }

    /** Freeze or unfreeze {@code player} explicitly. */
    public void setFrozen(ServerPlayer player, boolean freeze) {
        if (player == null) return;
        try {
            if (freeze) {
                ServerLevel level = player.serverLevel();
                Anchor anchor = new Anchor(
                        level.dimension().location().toString(),
                        player.getX(), player.getY(), player.getZ(),
                        player.getYRot(), player.getXRot());
                // Freezing an already frozen player replaces the anchor with their current
                // position.
                frozen.put(player.getUUID(), anchor);
                save();
                player.sendSystemMessage(Component.translatable("aap.freeze.notify")
                        .withStyle(ChatFormatting.RED));
            } else {
                Anchor removed = frozen.remove(player.getUUID());
                // Save and notify only when the player was actually frozen, so releasing an
                // unfrozen player does nothing.
                if (removed != null) {
                    save();
                    player.sendSystemMessage(Component.translatable("aap.freeze.released")
                            .withStyle(ChatFormatting.GREEN));
                }
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to update freeze state for {}",
                    player.getGameProfile().getName(), e);
        }
    }

    /** Re-notify a freshly joined player that they are still frozen. No-op for everyone else. */
    public void onPlayerJoin(ServerPlayer player) {
        if (player == null || !frozen.containsKey(player.getUUID())) return;
        try {
            player.sendSystemMessage(Component.translatable("aap.freeze.notify")
                    .withStyle(ChatFormatting.RED));
        } catch (Exception e) {
            AAPMod.LOGGER.warn("Failed to re-notify a frozen player on join", e);
        }
    }

    // ---------- persistence ----------

    private void load() {
        // Clearing first means a reload drops players that are no longer in the file, and a
        // missing file means nobody is frozen.
        frozen.clear();
        Path p = file;
        if (p == null || !Files.exists(p)) return;
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            Map<String, Anchor> raw = GSON.fromJson(r, MAP_TYPE);
            if (raw == null) return;
            for (Map.Entry<String, Anchor> e : raw.entrySet()) {
                // Null anchors and malformed UUID keys are skipped one by one, so one bad entry
                // does not discard the rest.
                if (e.getValue() == null) continue;
                try {
                    frozen.put(UUID.fromString(e.getKey()), e.getValue());
                } catch (IllegalArgumentException ignored) {
                    // Skip entries with malformed UUIDs.
                }
            }
        } catch (Exception e) {
            // A parse failure leaves the map empty, so a corrupt file unfreezes everyone until the
            // next save overwrites it.
            AAPMod.LOGGER.error("Failed to read freezes from {}", p, e);
        }
    }

    /**
     * Synchronized because every save writes the same .tmp sibling; two concurrent writers would
     * interleave in it.
     */
    private synchronized void save() {
        Path p = file;
        if (p == null) return;
        Map<String, Anchor> raw = new HashMap<>();
        for (Map.Entry<UUID, Anchor> e : frozen.entrySet()) {
            raw.put(e.getKey().toString(), e.getValue());
        }
        try {
            Files.createDirectories(p.getParent());
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(raw, MAP_TYPE, w);
            }
            try {
                // The atomic move means a crash mid-save leaves either the old file or the new
                // one, never a half-written one. AtomicMoveNotSupportedException is an
                // IOException, which triggers the plain move below.
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            AAPMod.LOGGER.error("Failed to write freezes to {}", p, e);
        }
    }

    // ---------- per-tick enforcement ----------

    /** Called every server tick. Cheap no-op when nobody is frozen. */
    public void tick(MinecraftServer server) {
        if (server == null || frozen.isEmpty()) return;

        for (Map.Entry<UUID, Anchor> entry : frozen.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Offline players keep their entry and are pinned again on the first tick after they
            // return.
            if (player == null) continue;
            try {
                pin(player, entry.getValue(), server);
            } catch (Exception e) {
                AAPMod.LOGGER.error("Failed to enforce freeze for {}",
                        player.getGameProfile().getName(), e);
            }
        }
    }

    private void pin(ServerPlayer player, Anchor anchor, MinecraftServer server) {
        // Kill all velocity so they can't glide to a new spot.
        player.setDeltaMovement(0.0, 0.0, 0.0);
        player.hurtMarked = true; // push the zeroed velocity to the client
        player.fallDistance = 0f; // no fall damage accrues while falling

        double distSqr = player.distanceToSqr(anchor.x(), anchor.y(), anchor.z());
        // Only position is compared, so a frozen player can still turn their head. Small drift is
        // tolerated to avoid teleporting every tick.
        if (distSqr <= MAX_DRIFT_SQR) return;

        // Snap back to the anchor. Resolve the level in case they were moved dimensions.
        ServerLevel level = resolveLevel(server, anchor.dimension());
        // If the anchor dimension is not loaded or cannot be parsed, the player is moved to the
        // anchor coordinates in their current level instead.
        if (level != null) {
            player.teleportTo(level, anchor.x(), anchor.y(), anchor.z(), anchor.yaw(), anchor.pitch());
        } else {
            player.teleportTo(player.serverLevel(), anchor.x(), anchor.y(), anchor.z(),
                    anchor.yaw(), anchor.pitch());
        }
    }

    private static ServerLevel resolveLevel(MinecraftServer server, String dimension) {
        try {
            ResourceLocation id = ResourceLocation.parse(dimension);
            return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        } catch (Exception e) {
            return null;
        }
    }
}
