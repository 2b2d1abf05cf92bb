package com.velvinex.aap.util;

import com.velvinex.aap.AAPMod;
import com.velvinex.aap.network.AAPNet;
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
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Name-tag styles per player, persisted to {@code nametags.json}, plus the
 * hide-behind-walls flag (kept in {@link AdminConfig}); both are synced to clients.
 */
public final class NameTagManager {

    private static final NameTagManager INSTANCE = new NameTagManager();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The TypeToken gives Gson the map's generic key and value types, so entries are read back as
     * UUID and NameTagStyle.
     */
    private static final Type STORE_TYPE = new TypeToken<Map<UUID, NameTagStyle>>() { }.getType();

    /**
     * Saving and syncing both copy this map first, so each works from a fixed snapshot.
     */
    private final Map<UUID, NameTagStyle> styles = new ConcurrentHashMap<>();
    private volatile Path file;
    private volatile boolean hideEnabled;

    private NameTagManager() {
    }

    public static NameTagManager getInstance() {
        return INSTANCE;
    }

    /** Loads the styles from {@code nametags.json} and the hide flag from the config. */
    public void init() {
        file = AAPPaths.data("nametags.json");
        load();
    }

    /** Re-reads the styles and the hide flag. */
    public void reload() {
        if (file == null) file = AAPPaths.data("nametags.json");
        load();
    }

    private void load() {
        // The map is cleared first; with no file, no styles remain, but the hide flag is still
        // taken from the config.
        styles.clear();
        hideEnabled = AdminConfig.get().nameTagHideBehindWalls;
        Path path = file;
        if (path == null || !Files.exists(path)) return;
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Map<UUID, NameTagStyle> loaded = GSON.fromJson(r, STORE_TYPE);
            if (loaded != null) {
                loaded.forEach((id, style) -> {
                    // Entries with a null id or style, and no-op styles, are dropped, the same
                    // rule setStyle applies.
                    if (id != null && style != null && !style.isNoOp()) styles.put(id, style);
                });
            }
        } catch (Exception ex) {
            AAPMod.LOGGER.error("Failed to read nametags.json, starting empty", ex);
            // Any entries read before the failure are discarded; the unreadable file stays until
            // the next save overwrites it with the in-memory map.
            styles.clear();
        }
    }

    /** Atomically (temp-file + move) writes the styles. */
    private synchronized void save() {
        Path path = file;
        if (path == null) return;
        try {
            Files.createDirectories(path.getParent());
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(new HashMap<>(styles), STORE_TYPE, w);
            }
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            AAPMod.LOGGER.error("Failed to write nametags.json", ex);
        }
    }

    /** @return the player's style, or {@code null} for a plain name */
    public NameTagStyle getStyle(UUID id) {
        return id == null ? null : styles.get(id);
    }

    /** Sets and persists the player's style; a null or no-op style clears it. */
    public void setStyle(UUID id, NameTagStyle style) {
        if (id == null) return;
        if (style == null || style.isNoOp()) {
            styles.remove(id);
        } else {
            styles.put(id, style);
        }
        // This only persists the change; clients learn of it through broadcastUpdate.
        save();
    }

    /** Removes and persists the removal of the player's style. */
    public void clearStyle(UUID id) {
        setStyle(id, null);
    }

    public boolean isHideEnabled() {
        return hideEnabled;
    }

    /** Sets the hide-behind-walls flag and sends it to every online player. */
    public void setHideEnabled(boolean enabled) {
        // Only the in-memory flag changes here; load() takes it from AdminConfig again.
        hideEnabled = enabled;
        syncAll(AAPPaths.server());
    }

    /** Sends {@code player} every style and the hide flag. */
    public void syncTo(ServerPlayer player) {
        if (player == null) return;
        // A copy is sent, so later changes cannot alter a payload still waiting to be encoded.
        PacketDistributor.sendToPlayer(player, new AAPNet.NameTagSyncPayload(new HashMap<>(styles), hideEnabled));
    }

    public void syncAll(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            syncTo(player);
        }
    }

    /**
     * Sends every online player the style of {@code id} and refreshes that player's
     * tab-list name.
     */
    public void broadcastUpdate(MinecraftServer server, UUID id) {
        if (server == null || id == null) return;
        // A player without a style is sent as an empty Optional, which tells clients to clear it.
        AAPNet.NameTagUpdatePayload payload = new AAPNet.NameTagUpdatePayload(id, Optional.ofNullable(styles.get(id)));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
        ServerPlayer target = server.getPlayerList().getPlayer(id);
        // The tab-list name is refreshed only when that player is online.
        if (target != null) target.refreshTabListName();
    }
}
