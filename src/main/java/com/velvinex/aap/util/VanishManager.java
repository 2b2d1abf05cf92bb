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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * {@code /vanish} support.
 *
 * <p>Persists the set of vanished admin UUIDs to {@code vanish.json} so it survives restarts, and
 * enforces invisibility with two layers:
 * <ul>
 *   <li><b>Entity level</b> — the {@code INVISIBILITY} status effect plus the entity's invisible
 *       flag.</li>
 *   <li><b>Tab-list level</b> — a {@link ClientboundPlayerInfoRemovePacket} so the admin no longer
 *       appears in Tab for regular players, including players who join later
 *       ({@link #onPlayerJoin(ServerPlayer)}).</li>
 * </ul>
 *
 * <p>Any player holding {@link AdminPermissions#VANISH} keeps vanished admins in their Tab list.
 */
public final class VanishManager {

    private static final VanishManager INSTANCE = new VanishManager();

    /** Effectively infinite ticks so vanish persists until toggled off. */
    private static final int INFINITE_DURATION = 1_000_000;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type LIST_TYPE = new TypeToken<List<String>>() {}.getType();

    /**
     * A concurrent set so membership checks from other threads never see a half-updated structure.
     */
    private final Set<UUID> vanished = ConcurrentHashMap.newKeySet();
    private volatile Path file;

    private VanishManager() {
    }

    public static VanishManager getInstance() {
        return INSTANCE;
    }

    /** Loads the persisted vanish set from disk. */
    public void init() {
        file = AAPPaths.data("vanish.json");
        load();
    }

    /** Reloads the vanish set from disk. */
    public void reload() {
        // An earlier init() keeps its path. Only a never-initialised manager resolves it here.
        if (file == null) {
            file = AAPPaths.data("vanish.json");
        }
        load();
    }

    // ----------------------------------------------------------------------- persistence

    private void load() {
        // The set is cleared first, so a missing file means nobody is vanished.
        vanished.clear();
        Path path = this.file;
        if (path == null || !Files.exists(path)) {
            return;
        }
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            List<String> raw = GSON.fromJson(r, LIST_TYPE);
            if (raw == null) {
                return;
            }
            for (String id : raw) {
                if (id == null) continue;
                // Bad entries are skipped one by one, so a single malformed UUID does not discard
                // the rest.
                try {
                    vanished.add(UUID.fromString(id));
                } catch (IllegalArgumentException ignored) {
                    // skip malformed entries
                }
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to read vanished players from {}", path, e);
        }
    }

    /** Atomic-ish write of the vanish set (temp file then move, best-effort). */
    private synchronized void save() {
        Path path = this.file;
        if (path == null) {
            return;
        }
        List<String> raw = new ArrayList<String>();
        for (UUID id : vanished) {
            raw.add(id.toString());
        }
        try {
            Files.createDirectories(path.getParent());
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(raw, LIST_TYPE, w);
            }
            try {
                Files.move(tmp, path,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            AAPMod.LOGGER.error("Failed to write vanished players to {}", path, e);
        }
    }

    // ----------------------------------------------------------------------------- queries

    public boolean isVanished(UUID id) {
        return id != null && vanished.contains(id);
    }

    /** Snapshot of currently vanished admin UUIDs. */
    public Set<UUID> vanished() {
        return Collections.unmodifiableSet(new HashSet<UUID>(vanished));
    }

    // ------------------------------------------------------------------------------ toggles

    /** Toggles vanish for {@code player}. Returns the new state. */
    public boolean toggle(ServerPlayer player) {
        if (player == null) return false;
        // The new state follows set membership, not the entity's current invisible flag or
        // effects.
        boolean nowVanished = !vanished.contains(player.getUUID());
        setVanished(player, nowVanished);
        return nowVanished;
    }

    /**
     * Sets the vanish state for {@code player}, updating both the persisted set and the in-game
     * invisibility effect / Tab list visibility.
     */
    public void setVanished(ServerPlayer player, boolean vanish) {
        if (player == null) return;
        try {
            // The old state is captured before the set changes. Without it a real flip could not
            // be told apart from a repeated call.
            boolean wasVanished = vanished.contains(player.getUUID());
            if (vanish) {
                vanished.add(player.getUUID());
                // The set is persisted before the in-game effects are applied, so a failure in
                // applyHide still leaves the player recorded as vanished.
                save();
                applyHide(player);
            } else {
                vanished.remove(player.getUUID());
                save();
                applyShow(player);
            }
            // Fake the join/leave broadcast so non-staff see a normal connect/disconnect.
            // Only fires on a real state flip.
            if (wasVanished != vanish && AdminConfig.get().vanishFakeJoinLeave) {
                broadcastFakePresence(player, vanish);
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to update vanish state for {}", player.getGameProfile().getName(), e);
        }
    }

    /**
     * Broadcasts a vanilla join/leave message to every non-staff player so the vanish toggle
     * looks like a normal connect/disconnect to anyone who isn't in on it. Sent as a plain system
     * message.
     */
    private void broadcastFakePresence(ServerPlayer player, boolean vanishing) {
        MinecraftServer server = player.getServer();
        if (server == null) return;
        net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component
                .translatable(vanishing ? "multiplayer.player.left" : "multiplayer.player.joined",
                        player.getDisplayName())
                .withStyle(net.minecraft.ChatFormatting.YELLOW);
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            if (viewer == null || viewer.getUUID().equals(player.getUUID())) continue;
            if (AdminPermissions.VANISH.check(viewer)) continue; // staff are never deceived
            viewer.sendSystemMessage(msg);
        }
    }

    /**
     * Called from the join event. If the joining player is not an admin, scrub currently vanished
     * admins from their Tab list so they cannot see them. If the joining player IS a vanished admin,
     * re-apply the invisibility effect and hiding.
     */
    public void onPlayerJoin(ServerPlayer joiner) {
        if (joiner == null) return;
        try {
            MinecraftServer server = joiner.getServer();
            if (server == null) return;

            boolean joinerIsStaff = AdminPermissions.VANISH.check(joiner);

            // Staff joiners are skipped entirely, so they keep vanished admins in their Tab list.
            if (!joinerIsStaff && !vanished.isEmpty()) {
                for (ServerPlayer target : server.getPlayerList().getPlayers()) {
                    if (target == null || target.getUUID().equals(joiner.getUUID())) continue;
                    if (vanished.contains(target.getUUID())) {
                        hideFrom(joiner, target);
                    }
                }
            }

            // This runs independently of the block above, so a vanished staff member rejoining is
            // still re-hidden from everyone else.
            if (vanished.contains(joiner.getUUID())) {
                // Re-apply invisibility for vanished admins on join.
                applyInvisibilityEffect(joiner);
                applyHide(joiner);
                joiner.sendSystemMessage(
                        net.minecraft.network.chat.Component.translatable("aap.vanish.still_on")
                                .withStyle(net.minecraft.ChatFormatting.YELLOW));
                // A vanished admin rejoining looks like a leave to everyone else.
                if (AdminConfig.get().vanishFakeJoinLeave) {
                    broadcastFakePresence(joiner, true);
                }
            } else if (!joinerIsStaff) {
                // A normal player joined: re-track any vanished admins.
                for (ServerPlayer target : server.getPlayerList().getPlayers()) {
                    if (target != null && vanished.contains(target.getUUID())) {
                        refreshTracking(target);
                    }
                }
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to process vanish on join for {}", joiner.getGameProfile().getName(), e);
        }
    }

    // --------------------------------------------------------- entity-level invisibility

    private void applyHide(ServerPlayer target) {
        MinecraftServer server = target.getServer();
        // The effect and flag are applied even when there is no server, so only the packet work is
        // skipped.
        applyInvisibilityEffect(target);
        // Mark the entity invisible as well.
        target.setInvisible(true);
        if (server == null) return;

        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            if (viewer == null || viewer.getUUID().equals(target.getUUID())) continue;
            // Never deceive other staff.
            if (AdminPermissions.VANISH.check(viewer)) continue;
            hideFrom(viewer, target);
        }

        // Make clients resync tracking so the model actually vanishes.
        refreshTracking(target);
    }

    private void applyShow(ServerPlayer target) {
        MinecraftServer server = target.getServer();
        // Remove the invisibility status effect so clients render the player again.
        try {
            // A failure here is ignored so that setInvisible(false) below still runs.
            target.removeEffect(MobEffects.INVISIBILITY);
        } catch (Exception ignored) {
        }
        target.setInvisible(false);

        if (server == null) return;

        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            if (viewer == null || viewer.getUUID().equals(target.getUUID())) continue;
            // The re-add packet goes to every other player, staff included, whether or not they
            // had been hidden from.
            showTo(viewer, target);
        }

        refreshTracking(target);
    }

    /**
     * Re-runs chunk-map tracking for {@code target} via {@code ChunkMap#move(ServerPlayer)} so
     * clients resync the entity. Only done while {@code target} is the online player instance.
     */
    private void refreshTracking(ServerPlayer target) {
        MinecraftServer server = target.getServer();
        // Only the instance currently registered under this UUID is refreshed. A disconnected or
        // replaced ServerPlayer is left alone.
        if (server == null || server.getPlayerList().getPlayer(target.getUUID()) != target) return;
        try {
            target.serverLevel().getChunkSource().chunkMap.move(target);
        } catch (Exception e) {
            AAPMod.LOGGER.warn("Failed to refresh entity tracking for vanish", e);
        }
    }

    // ---------------------------------------------------------------- packet routing (tab list)

    private void hideFrom(ServerPlayer viewer, ServerPlayer target) {
        // A player with no network connection cannot receive packets and is skipped.
        if (viewer.connection == null) return;
        try {
            viewer.connection.send(new ClientboundPlayerInfoRemovePacket(List.of(target.getUUID())));
        } catch (Exception e) {
            AAPMod.LOGGER.warn("Failed to hide vanished player from a viewer", e);
        }
    }

    private void showTo(ServerPlayer viewer, ServerPlayer target) {
        if (viewer.connection == null) return;
        try {
            viewer.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(target)));
        } catch (Exception e) {
            AAPMod.LOGGER.warn("Failed to reveal vanished player to a viewer", e);
        }
    }

    private void applyInvisibilityEffect(ServerPlayer target) {
        try {
            // (duration, amplifier, ambient, showParticles, showIcon).
            // Near-infinite duration so the effect persists until explicitly removed.
            target.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY,
                    INFINITE_DURATION, 0, true, false, false));
        } catch (Exception e) {
            AAPMod.LOGGER.warn("Failed to apply invisibility effect for vanish", e);
        }
    }
}
