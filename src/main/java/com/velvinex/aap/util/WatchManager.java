package com.velvinex.aap.util;

import com.velvinex.aap.AAPMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;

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
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Live operator-watch / audit subsystem.
 *
 * <p>When enabled (see {@link AdminConfig#watchEnabled}), two families of actions are detected for
 * players the configured {@link AdminConfig#watchScope} watches:
 * <ul>
 *   <li><b>Commands</b> — only the commands listed in {@link AdminConfig#watchCommands}.</li>
 *   <li><b>Game-mode changes</b> — <i>every</i> switch the watched player makes, logged, and
 *       specifically alerted when they switch to creative.</li>
 * </ul>
 * Each detected action is recorded to {@code watch.json} and, if
 * {@link AdminConfig#watchAlertAdmins} is on, broadcast to every other online player passing the
 * {@link AdminPermissions#WATCH} check. Trap triggers are recorded to the same store.
 */
public final class WatchManager {

    private static final WatchManager INSTANCE = new WatchManager();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type STORE_TYPE = new TypeToken<List<WatchEntry>>() {}.getType();
    /**
     * A record writes at once only if the last save was at least this long ago. Otherwise the
     * change waits as dirty for a later record or flush(). Example: for records at 0 ms and 1,000
     * ms, the first writes and the second is only marked dirty.
     */
    private static final long SAVE_DEBOUNCE_MS = 3_000L;

    /** One day in milliseconds, used for retention pruning. */
    private static final long MS_PER_DAY = 86_400_000L;

    /** A recorded audit entry. {@code type} is {@code "CMD"}, {@code "GAMEMODE"} or a trap type. */
    public record WatchEntry(long time, String actor, String type, String detail) {
    }

    private final List<WatchEntry> entries = Collections.synchronizedList(new ArrayList<>());
    private volatile Path file;
    private volatile boolean dirty;
    private volatile long lastSave;

    private WatchManager() {
    }

    public static WatchManager getInstance() {
        return INSTANCE;
    }

    /** Loads the store from {@code watch.json} and prunes past-retention entries. */
    public void init() {
        file = AAPPaths.data("watch.json");
        dirty = false;
        // Zero makes the first record after init save immediately, since now minus 0 exceeds the
        // debounce.
        lastSave = 0L;
        load();
        // Prune runs after load so entries past retention are not kept in memory. If any were
        // dropped, markDirty writes the trimmed list.
        prune();
    }

    private void load() {
        entries.clear();
        Path path = file;
        if (path == null || !Files.exists(path)) {
            return;
        }
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            List<WatchEntry> loaded = GSON.fromJson(r, STORE_TYPE);
            if (loaded != null) {
                for (WatchEntry e : loaded) {
                    // Entries with a null type are skipped, including trap records stored with a
                    // null type.
                    if (e != null && e.type() != null) {
                        entries.add(e);
                    }
                }
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to read watch.json, starting empty", e);
            entries.clear();
        }
    }

    // ---------------------------------------------------------------- watch predicate

    /** Whether {@code player} falls under the configured watch scope. {@code scope:"all"} → every player. */
    public boolean isWatched(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        String scope = AdminConfig.get().watchScope;
        // Any other scope value, null included, falls through to the OPEN check.
        if ("all".equalsIgnoreCase(scope)) {
            return true;
        }
        // Otherwise only players passing the OPEN permission check are watched.
        return AdminPermissions.OPEN.check(player);
    }

    // ---------------------------------------------------------------- hook entry points

    /**
     * Records {@code actor}'s command if its root matches {@link AdminConfig#watchCommands}. Defensive:
     * swallows its own exceptions, never cancels. Gated by {@link AdminConfig#watchEnabled},
     * {@link #isWatched}.
     */
    public void onCommand(ServerPlayer actor, String fullCommand) {
        if (actor == null || fullCommand == null) {
            return;
        }
        // Both gates are checked before parsing, so unwatched players cost no string work.
        if (!AdminConfig.get().watchEnabled || !isWatched(actor)) {
            return;
        }
        try {
            String root = rootToken(fullCommand);
            if (root.isEmpty()) {
                return;
            }
            List<String> watched = AdminConfig.get().watchCommands;
            // A null watchCommands list watches no command.
            if (watched == null || !containsIgnoreCase(watched, root)) {
                return;
            }

            String actorName = actor.getGameProfile().getName();
            record(new WatchEntry(System.currentTimeMillis(), actorName, "CMD", fullCommand));
            alert(actor, Component.translatable("aap.watch.cmd", fullCommand));
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to process watch command", e);
        }
    }

    /** Records a game-mode change; if the target is creative, sends the distinct creative alert. */
    public void onGameModeChange(ServerPlayer actor, GameType from, GameType to) {
        if (actor == null || to == null) {
            return;
        }
        if (!AdminConfig.get().watchEnabled || !isWatched(actor)) {
            return;
        }
        try {
            // A null previous mode is shown as "?".
            String fromName = from == null ? "?" : from.getName();
            String toName = to.getName();
            String actorName = actor.getGameProfile().getName();
            record(new WatchEntry(System.currentTimeMillis(), actorName, "GAMEMODE",
                    fromName + " -> " + toName));
            // Creative gets its own alert key without the mode name. Other modes pass the target
            // mode's name.
            if (to == GameType.CREATIVE) {
                alert(actor, Component.translatable("aap.watch.creative"));
            } else {
                alert(actor, Component.translatable("aap.watch.gamemode", toName));
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to process watch game-mode change", e);
        }
    }

    /**
     * Records a decoy/trap trigger to this store and, when {@code alertStaff} is set and
     * {@link AdminConfig#trapAlertAdmins} is on, broadcasts it to every online player passing the
     * {@link AdminPermissions#WATCH} check.
     *
     * <p>Defensive: swallows its own exceptions. Note this does <b>not</b> gate on
     * {@link AdminConfig#watchEnabled} / {@link #isWatched} — a trap trigger always alerts staff
     * (when {@code alertStaff}) regardless of the operator-watch subsystem's scope.
     */
    public void onTrap(ServerPlayer actor, String type, Component detail, boolean alertStaff) {
        if (actor == null) {
            return;
        }
        try {
            // The trap is recorded before the alert checks, so it is stored even when no alert
            // goes out.
            record(new WatchEntry(System.currentTimeMillis(),
                    actor.getGameProfile().getName(), type, detail.getString()));
            if (!alertStaff || !AdminConfig.get().trapAlertAdmins) {
                return;
            }
            MinecraftServer server = actor.getServer();
            if (server == null) {
                return;
            }
            Component message = Component.translatable("aap.trap.alert",
                    actor.getGameProfile().getName(), detail).withStyle(ChatFormatting.RED);
            // Unlike alert(), this loop does not skip the actor, so a trapped player who passes
            // the WATCH check also sees the message.
            for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
                if (viewer != null && AdminPermissions.WATCH.check(viewer)) {
                    viewer.sendSystemMessage(message);
                }
            }
        } catch (Exception e) {
            AAPMod.LOGGER.error("Failed to record trap event", e);
        }
    }

    /** Broadcasts a gold alert line to every other online player passing the WATCH check. */
    private void alert(ServerPlayer actor, Component detail) {
        if (!AdminConfig.get().watchAlertAdmins) {
            return;
        }
        MinecraftServer server = actor.getServer();
        if (server == null) {
            return;
        }
        String actorName = actor.getGameProfile().getName();
        Component message = Component.translatable("aap.watch.alert", actorName, detail)
                .withStyle(ChatFormatting.GOLD);
        UUID actorId = actor.getUUID();
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            // The acting player is excluded so they do not receive an alert about themselves.
            if (viewer == null || viewer.getUUID().equals(actorId)) {
                continue;
            }
            if (AdminPermissions.WATCH.check(viewer)) {
                viewer.sendSystemMessage(message);
            }
        }
    }

    // ---------------------------------------------------------------- inspection / GUI

    /** All entries recorded for {@code player}, matched by resolved name, newest first. */
    public List<WatchEntry> list(UUID player) {
        if (player == null) {
            return Collections.emptyList();
        }
        // Entries store the actor's name, not UUID, so the UUID is resolved through the profile
        // cache. With no server, cache or cached profile, the result is empty.
        MinecraftServer server = AAPPaths.server();
        String name = null;
        if (server != null) {
            GameProfile profile = server.getProfileCache() == null ? null
                    : server.getProfileCache().get(player).orElse(null);
            if (profile != null) {
                name = profile.getName();
            }
        }
        if (name == null) {
            return Collections.emptyList();
        }
        List<WatchEntry> snapshot;
        synchronized (entries) {
            snapshot = new ArrayList<>(entries);
        }
        List<WatchEntry> out = new ArrayList<>();
        // Walking the copy backwards yields newest first, since record appends.
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            WatchEntry e = snapshot.get(i);
            // Matching ignores case and uses only the name the cache returns for this UUID.
            if (name.equalsIgnoreCase(e.actor())) {
                out.add(e);
            }
        }
        return out;
    }

    /** The most recent {@code limit} entries, newest first (whole store). */
    public List<WatchEntry> recent(int limit) {
        List<WatchEntry> snapshot;
        synchronized (entries) {
            snapshot = new ArrayList<>(entries);
        }
        // The reversed list is a private copy, so the subList view returned below shares nothing
        // with the store. A limit of 0 or less returns every entry.
        Collections.reverse(snapshot);
        if (limit > 0 && snapshot.size() > limit) {
            return snapshot.subList(0, limit);
        }
        return snapshot;
    }

    // ---------------------------------------------------------------- persistence + retention

    private void record(WatchEntry entry) {
        entries.add(entry);
        markDirty();
    }

    private void markDirty() {
        dirty = true;
        long now = System.currentTimeMillis();
        if (now - lastSave >= SAVE_DEBOUNCE_MS) {
            save();
        }
    }

    /** Prunes expired entries and persists any pending changes. */
    public void flush() {
        prune();
        if (dirty) {
            save();
        }
    }

    /** Drops entries older than {@link AdminConfig#watchRetentionDays}. {@code 0} or less keeps forever. */
    private void prune() {
        int retentionDays = AdminConfig.get().watchRetentionDays;
        if (retentionDays <= 0) {
            return;
        }
        // retentionDays is widened to long before the multiply. For example, 30 days gives
        // 2,592,000,000 ms, which is above the int maximum.
        long cutoff = System.currentTimeMillis() - retentionDays * MS_PER_DAY;
        boolean removed;
        synchronized (entries) {
            // Removal happens under the list lock so it cannot interleave with a save snapshot.
            removed = entries.removeIf(e -> e.time() < cutoff);
        }
        if (removed) {
            markDirty();
        }
    }

    /** Atomically (temp-file + move) writes the whole list to disk. */
    private void save() {
        Path path = file;
        if (path == null) {
            return;
        }
        List<WatchEntry> snapshot;
        // The list is copied under the lock and then written without it, so records are not
        // blocked during file I/O.
        synchronized (entries) {
            snapshot = new ArrayList<>(entries);
        }
        try {
            Files.createDirectories(path.getParent());
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(snapshot, STORE_TYPE, w);
            }
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFail) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
            // These fields are set only after a successful move. On failure dirty stays true, and
            // the next flush or eligible record retries.
            dirty = false;
            lastSave = System.currentTimeMillis();
        } catch (IOException e) {
            AAPMod.LOGGER.error("Failed to write watch.json", e);
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Returns the bare command root of {@code command}, lowercased: {@code "/ban foo"} -> {@code "ban"},
     * {@code "/minecraft:gamemode creative"} -> {@code "gamemode"}.
     */
    private static String rootToken(String command) {
        String s = command.trim();
        if (s.isEmpty()) {
            return "";
        }
        if (s.charAt(0) == '/') {
            s = s.substring(1);
        }
        // The command is cut at the first space before looking for a colon, so colons in arguments
        // are ignored. Example: "/minecraft:gamemode creative" -> "minecraft:gamemode" ->
        // "gamemode".
        int sep = s.indexOf(' ');
        if (sep >= 0) {
            s = s.substring(0, sep);
        }
        int colon = s.indexOf(':');
        if (colon >= 0) {
            s = s.substring(colon + 1);
        }
        return s.toLowerCase(Locale.ROOT);
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        for (String s : list) {
            // Null entries in the configured list are ignored.
            if (s != null && s.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }
}
