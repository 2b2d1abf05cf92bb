/*
 * Keeps the set of "stopped" player UUIDs in memory and persists it as a JSON array of UUID
 * strings in "stopped.json". stop adds a player, saves, freezes the player through FreezeManager,
 * mutes them through MuteManager and shows a title, chat and sound notice. release reverses these
 * steps and shows a release notice. onPlayerJoin and tick show the notice again, on join and at an
 * interval read from AdminConfig. init or reload loads the set from disk.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class PlayerStopManager {

    private static final PlayerStopManager INSTANCE = new PlayerStopManager();

    /** Title timing: 5 ticks fade-in, 8 seconds stay, 1 second fade-out. */
    private static final int FADE_IN_TICKS = 5;
    private static final int STAY_TICKS = 20 * 8;
    private static final int FADE_OUT_TICKS = 20;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The type token keeps List<String> for Gson, so the file reads and writes as a plain array of
     * UUID strings.
     */
    private static final Type LIST_TYPE = new TypeToken<List<String>>() {}.getType();

    /**
     * A concurrent key set, so tick can iterate it while other calls add or remove ids.
     */
    private final Set<UUID> stopped = ConcurrentHashMap.newKeySet();
    /**
     * Stays null until init or reload runs; while it is null, load starts empty and save writes
     * nothing.
     */
    private volatile Path file;

    /**
     * Counts tick calls since the last reminder. It is reset only when a reminder fires, and it is
     * not advanced while nobody is stopped.
     */
    private int tickCounter;

    private PlayerStopManager() {
    }

    public static PlayerStopManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        // init always rebinds the path and reloads, replacing the in-memory set with the file
        // contents.
        this.file = AAPPaths.data("stopped.json");
        load();
    }

    public void reload() {
        // reload keeps an already bound path and only fills it in if init never ran.
        if (this.file == null) {
            this.file = AAPPaths.data("stopped.json");
        }
        load();
    }

    public void onPlayerJoin(ServerPlayer player) {
        // Re-show the notice every time a stopped player joins so they can't miss it.
        if (player != null && this.stopped.contains(player.getUUID())) {
            notify(player);
        }
    }

    private void load() {
        // Cleared first so a missing or unreadable file yields no stopped players rather than
        // stale ones.
        this.stopped.clear();
        Path path = this.file;
        if (path == null || !Files.exists(path)) {
            return;
        }
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, which counts as no stopped players.
            List<String> raw = GSON.fromJson(r, LIST_TYPE);
            if (raw == null) return;
            for (String id : raw) {
                if (id == null) continue;
                try {
                    // Each string is parsed on its own, so one malformed id skips only that entry.
                    this.stopped.add(UUID.fromString(id));
                } catch (IllegalArgumentException ignored) {
                    // skip malformed uuid
                }
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to read stopped players from {}", path, e);
        }
    }

    /**
     * synchronized makes saves run one at a time, so two threads never write the same ".tmp" file
     * at once.
     */
    private synchronized void save() {
        Path path = this.file;
        if (path == null) return;
        // The list follows the set's iteration order, not the order in which players were stopped.
        List<String> raw = new ArrayList<>();
        for (UUID id : this.stopped) {
            raw.add(id.toString());
        }
        try {
            Files.createDirectories(path.getParent());
            // The new content goes to "stopped.json.tmp" first, so a partial write never replaces
            // the existing file.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(raw, LIST_TYPE, w);
            }
            try {
                // A failed atomic move, such as AtomicMoveNotSupportedException (an IOException),
                // falls back to a plain replacing move.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            AAPMod.LOGGER.error("Failed to write stopped players to {}", path, e);
        }
    }

    public boolean isStopped(UUID id) {
        return id != null && this.stopped.contains(id);
    }

    public Set<UUID> stopped() {
        // An unmodifiable copy, so callers cannot change the live set and are not affected by
        // later stops or releases.
        return Collections.unmodifiableSet(new HashSet<>(this.stopped));
    }

    /**
     * Stops {@code target}: marks them stopped, freezes and mutes them, and shows the stop
     * notice (including the Discord invite when configured).
     */
    public void stop(ServerPlayer target, String byName) {
        if (target == null) return;
        // Stopping an already stopped player still saves, freezes, mutes and notifies again.
        this.stopped.add(target.getUUID());
        // Saved before freezing and muting, so the stop is on disk even if a later step throws.
        save();
        FreezeManager.getInstance().setFrozen(target, true);
        // While stopped the player must not be able to chat; release removes this mute.
        MuteManager.getInstance().mute(target.getUUID(), byName == null ? "" : byName,
                Component.translatable("aap.stop.mute_reason").getString(), 0L);
        notify(target);
    }

    /** Releases a stopped player and shows a release notice. */
    public boolean release(ServerPlayer target) {
        if (target == null) return false;
        // The return value only reflects set membership; the unfreeze and unmute below run either
        // way, so they also lift a freeze or mute applied by other means.
        boolean was = this.stopped.remove(target.getUUID());
        if (was) {
            save();
        }
        FreezeManager.getInstance().setFrozen(target, false);
        // Undo the auto-mute applied when the player was stopped so they can chat again.
        MuteManager.getInstance().unmute(target.getUUID());
        try {
            target.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("aap.stop.released.title").withStyle(ChatFormatting.GREEN)));
            target.connection.send(new ClientboundSetSubtitleTextPacket(Component.empty()));
            // Release title timing in ticks: 0.25 s fade-in, 3 s stay, 1 s fade-out.
            target.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 20));
            target.sendSystemMessage(Component.translatable("aap.stop.released.chat")
                    .withStyle(ChatFormatting.GREEN));
        } catch (Exception e) {
            AAPMod.LOGGER.warn("Failed to send release notice", e);
        }
        return was;
    }

    public void forget(UUID id) {
        if (id != null) {
            // Removes the id from memory only, without saving, so the next load from the file
            // restores it.
            this.stopped.remove(id);
        }
    }

    /** Re-shows the stop notice periodically so the player can't miss it. */
    public void tick(MinecraftServer server) {
        // Returns before counting when nobody is stopped.
        if (server == null || this.stopped.isEmpty()) return;
        int seconds = AdminConfig.get().stopReminderSeconds;
        // A value of zero or less turns the periodic reminder off.
        if (seconds <= 0) return;
        // Counts calls, so with one call per server tick a setting of 30 gives a reminder every
        // 600 ticks.
        if (++this.tickCounter < seconds * 20) return;
        this.tickCounter = 0;
        for (UUID id : this.stopped) {
            // Stopped players who are offline are skipped; they see the notice again through
            // onPlayerJoin.
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                notify(player);
            }
        }
    }

    private void notify(ServerPlayer target) {
        try {
            // The title text, the subtitle and then the timing packet are sent so that the title
            // shows with the configured fade and stay.
            target.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("aap.stop.title")
                            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)));
            target.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable("aap.stop.subtitle").withStyle(ChatFormatting.GOLD)));
            target.connection.send(new ClientboundSetTitlesAnimationPacket(FADE_IN_TICKS, STAY_TICKS, FADE_OUT_TICKS));
            // Blank system lines before and after frame the chat notice.
            target.sendSystemMessage(Component.literal(""));
            target.sendSystemMessage(Component.translatable("aap.stop.chat.header")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            target.sendSystemMessage(Component.translatable("aap.stop.chat.body")
                    .withStyle(ChatFormatting.YELLOW));
            String invite = AdminConfig.get().stopDiscordInvite;
            // The invite line is sent only when AdminConfig has a non-blank invite.
            if (invite != null && !invite.isBlank()) {
                target.sendSystemMessage(Component.translatable("aap.stop.chat.discord")
                        .append(" ")
                        .append(Component.literal(invite)
                                .withStyle(ChatFormatting.AQUA, ChatFormatting.UNDERLINE))
                        .withStyle(ChatFormatting.WHITE));
            }
            target.sendSystemMessage(Component.translatable("aap.stop.chat.footer")
                    .withStyle(ChatFormatting.GRAY));
            target.sendSystemMessage(Component.literal(""));
            // Plays a note-block pling at full volume and a low 0.6 pitch. It goes only to this
            // player, and any exception in the notice is logged so that tick's loop carries on.
            target.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.MASTER, 1.0f, 0.6f);
        } catch (Exception e) {
            AAPMod.LOGGER.warn("Failed to send stop notice", e);
        }
    }
}
