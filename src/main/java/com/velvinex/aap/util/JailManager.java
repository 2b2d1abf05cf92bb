/*
 * Keeps an in-memory map of jailed player UUIDs to jail entries, a map of each jailed player's
 * pre-jail position, and one server-wide jail location, mirrored to two JSON files in the data
 * directory. init must run first to set the file paths; until then load reads nothing and the save
 * methods return without writing. Jailing stores the entry, keeps the earliest pre-jail position,
 * saves, and teleports to the jail location. unjail removes both records and sends an online
 * player back to the stored position. handleLogin is where expiry is acted on and where a player
 * jailed while offline gets a pre-jail position.
 */
package com.velvinex.aap.util;

import com.velvinex.aap.AAPMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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
 * Tracks jailed players and the server-wide jail location.
 *
 * <p>Two JSON files: {@code jail.json} (entries) and {@code jail_location.json}
 * (single jail location). Teleports jailed players on login to the jail point.
 * Jailed players may only use the commands on the allow-list.
 */
public final class JailManager {

    /**
     * Only instance; the private constructor prevents others, so all callers share the same maps
     * and file paths.
     */
    private static final JailManager INSTANCE = new JailManager();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Bare command roots compared by isCommandAllowed after it lowercases the input and strips the
     * slash, arguments and namespace.
     */
    private static final Set<String> ALLOWED_COMMANDS = Set.of(
            "help", "spawn", "msg", "r", "w", "tell", "aap", "list", "me");

    /**
     * Times are epoch milliseconds. An expiresAt of zero or less marks a permanent jail, which
     * never reports expired and reports Long.MAX_VALUE remaining. A timed entry's remainingMs is
     * clamped at zero, e.g. expiresAt 1000 read at 1500 gives 0.
     */
    public record JailEntry(String reason, String by, long jailedAt, long expiresAt) {
        public boolean permanent() { return expiresAt <= 0L; }
        public boolean expired() { return !permanent() && System.currentTimeMillis() >= expiresAt; }
        public long remainingMs() { return permanent() ? Long.MAX_VALUE : Math.max(0L, expiresAt - System.currentTimeMillis()); }
    }

    /**
     * The dimension is kept as the level key's resource location string so it can go through JSON;
     * resolveLevel parses it back. Yaw and pitch come from the Y and X rotations.
     */
    public record JailLocation(String dimension, double x, double y, double z, float yaw, float pitch) { }

    /**
     * An entry may exist here without a matching position in previous, because the UUID overload
     * of jail adds only to this map.
     */
    private final Map<UUID, JailEntry> jailed = new ConcurrentHashMap<>();
    /**
     * Pre-jail positions; unjail clears a player from both maps and counts as a release if either
     * held them.
     */
    private final Map<UUID, JailLocation> previous = new ConcurrentHashMap<>();
    /**
     * Null means no location is configured; teleportToJail then returns false and saveLocation
     * writes nothing.
     */
    private volatile JailLocation jailLocation;

    /**
     * Both paths stay null until init, which makes load a no-op and makes the save methods skip
     * writing.
     */
    private volatile Path jailFile;
    private volatile Path locationFile;

    private JailManager() { }

    public static JailManager getInstance() { return INSTANCE; }

    public void init() {
        // The paths are set before load because load reads them from these fields.
        this.jailFile = AAPPaths.data("jail.json");
        this.locationFile = AAPPaths.data("jail_location.json");
        load();
    }

    /** Reloads both jail files from disk. */
    public void reload() {
        load();
    }

    private void load() {
        // All state is cleared first, so a reload drops anything not on disk and a missing file
        // leaves that part empty.
        jailed.clear();
        previous.clear();
        jailLocation = null;

        Path locPath = locationFile;
        if (locPath != null && Files.exists(locPath)) {
            try (Reader r = Files.newBufferedReader(locPath, StandardCharsets.UTF_8)) {
                JailLocation loc = GSON.fromJson(r, JailLocation.class);
                // A location without a dimension is discarded, leaving the jail unset.
                if (loc != null && loc.dimension() != null) jailLocation = loc;
            } catch (Exception ex) {
                AAPMod.LOGGER.error("Failed to read jail_location.json", ex);
            }
        }

        Path jailPath = jailFile;
        // Without jail.json there are no jailed players, but the location read above is kept.
        if (jailPath == null || !Files.exists(jailPath)) return;

        try (Reader r = Files.newBufferedReader(jailPath, StandardCharsets.UTF_8)) {
            JailStore store = GSON.fromJson(r, JailStore.class);
            if (store != null) {
                if (store.entries != null) {
                    for (Map.Entry<UUID, JailEntry> e : store.entries.entrySet()) {
                        // Null keys or values from malformed JSON are skipped, since
                        // ConcurrentHashMap rejects nulls.
                        if (e.getKey() != null && e.getValue() != null) {
                            jailed.put(e.getKey(), e.getValue());
                        }
                    }
                }
                if (store.previous != null) {
                    for (Map.Entry<UUID, JailLocation> e : store.previous.entrySet()) {
                        if (e.getKey() != null && e.getValue() != null) {
                            previous.put(e.getKey(), e.getValue());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any read or parse failure empties both maps, so a partly read file is never kept;
            // the jail location loaded earlier stays.
            AAPMod.LOGGER.error("Failed to read jail.json, starting empty", ex);
            jailed.clear();
            previous.clear();
        }
    }

    private void saveEntries() {
        Path path = jailFile;
        if (path == null) return;
        JailStore store = new JailStore();
        // Copies into plain maps give Gson a fixed snapshot while other threads may still change
        // the live maps.
        store.entries = new HashMap<>(jailed);
        store.previous = new HashMap<>(previous);
        writeAtomic(path, store, JailStore.class);
    }

    private void saveLocation() {
        Path path = locationFile;
        // With no location set there is nothing to write, and any existing file is left untouched.
        if (path == null || jailLocation == null) return;
        writeAtomic(path, jailLocation, JailLocation.class);
    }

    /**
     * Serializes to a sibling .tmp file and then moves it over the target, so with an atomic move
     * the target holds either the old or the complete new content.
     */
    private static void writeAtomic(Path path, Object value, Type type) {
        try {
            Files.createDirectories(path.getParent());
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(value, type, w);
            }
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomic) {
                // Used when the file system refuses an atomic move; the temp file still replaces
                // the target.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            // Failures are only logged; the in-memory change that triggered the save stays in
            // effect.
            AAPMod.LOGGER.error("Failed to write {}", path.getFileName(), ex);
        }
    }

    /** @return true if a server-wide jail location has been configured. */
    public boolean hasJailLocation() {
        return jailLocation != null;
    }

    public JailLocation getJailLocation() { return jailLocation; }

    /** Sets the jail location to the administrator's current position. */
    public void setJailLocation(ServerPlayer admin) {
        if (admin == null) return;
        ServerLevel level = admin.serverLevel();
        jailLocation = new JailLocation(
                level.dimension().location().toString(),
                admin.getX(), admin.getY(), admin.getZ(),
                admin.getYRot(), admin.getXRot());
        saveLocation();
    }

    /**
     * Jails the supplied player with the given reason and duration. Saves the
     * current location for later restoration (a player jailed again keeps the
     * one saved first) and teleports to the jail spot.
     */
    public void jail(ServerPlayer target, String by, String reason, long durationMs, MinecraftServer server) {
        if (target == null) return;
        long now = System.currentTimeMillis();
        // A duration of zero or less gives expiresAt 0, a permanent jail; e.g. durationMs 60000 at
        // now 1000 gives expiresAt 61000.
        long expiresAt = durationMs <= 0L ? 0L : now + durationMs;
        JailEntry entry = new JailEntry(reason == null ? "" : reason,
                by == null ? "" : by, now, expiresAt);
        ServerLevel level = target.serverLevel();
        JailLocation prev = new JailLocation(level.dimension().location().toString(),
                target.getX(), target.getY(), target.getZ(),
                target.getYRot(), target.getXRot());
        jailed.put(target.getUUID(), entry);
        // putIfAbsent keeps the position from the first jailing, so jailing an already jailed
        // player standing in the jail does not overwrite the spot they are released to.
        previous.putIfAbsent(target.getUUID(), prev);
        saveEntries();
        // The entry is saved before the teleport, and the teleport's result is ignored, so a
        // missing jail location still leaves the player jailed.
        teleportToJail(target, server);
        if (entry.permanent()) {
            target.sendSystemMessage(Component.translatable(
                    "aap.jail.notify.permanent", entry.reason()).withStyle(ChatFormatting.RED));
        } else {
            // The message shows the requested duration, not a computed remaining time.
            target.sendSystemMessage(Component.translatable(
                    "aap.jail.notify", TimeFormat.duration(durationMs), entry.reason())
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Inserts a jail entry without requiring the target to be online.
     */
    public void jail(UUID target, String by, String reason, long durationMs) {
        // Only the entry is stored, with no position and no teleport; handleLogin records the
        // login spot and teleports when the player next joins.
        if (target == null) return;
        long now = System.currentTimeMillis();
        long expiresAt = durationMs <= 0L ? 0L : now + durationMs;
        JailEntry entry = new JailEntry(reason == null ? "" : reason,
                by == null ? "" : by, now, expiresAt);
        jailed.put(target, entry);
        saveEntries();
    }

    /** Releases a player from jail. Teleports them back to their stored pre-jail spot if online. */
    public boolean unjail(UUID target, MinecraftServer server) {
        if (target == null) return false;
        JailEntry entry = jailed.remove(target);
        JailLocation prev = previous.remove(target);
        // Returns false only when neither map held the player.
        if (entry == null && prev == null) return false;
        saveEntries();
        if (server != null) {
            // An offline player is only removed from the maps and is not moved.
            ServerPlayer player = server.getPlayerList().getPlayer(target);
            if (player != null) {
                // With no stored position the player stays put but still receives the release
                // message.
                if (prev != null) teleportTo(player, prev, server);
                player.sendSystemMessage(Component.translatable("aap.jail.released")
                        .withStyle(ChatFormatting.GREEN));
            }
        }
        return true;
    }

    public boolean isJailed(UUID id) {
        // Checks presence only; an expired timed entry still counts until handleLogin or unjail
        // removes it.
        return id != null && jailed.containsKey(id);
    }

    public JailEntry getJailEntry(UUID id) {
        return id == null ? null : jailed.get(id);
    }

    public Map<UUID, JailEntry> getAllJailed() {
        // Copied before wrapping so callers get a snapshot that later jail changes do not alter.
        return Collections.unmodifiableMap(new HashMap<>(jailed));
    }

    /** Teleports the player to the jail location if one is configured. */
    public boolean teleportToJail(ServerPlayer player, MinecraftServer server) {
        if (player == null || jailLocation == null) return false;
        return teleportTo(player, jailLocation, server);
    }

    private boolean teleportTo(ServerPlayer player, JailLocation loc, MinecraftServer server) {
        if (player == null || loc == null) return false;
        // Falls back to the player's own server when none is passed.
        MinecraftServer srv = server != null ? server : player.getServer();
        if (srv == null) return false;
        ServerLevel level = resolveLevel(srv, loc.dimension());
        // An unknown or unparsable dimension logs a warning and returns false without moving the
        // player.
        if (level == null) {
            AAPMod.LOGGER.warn("Jail dimension {} not found; cannot teleport {}",
                    loc.dimension(), player.getGameProfile().getName());
            return false;
        }
        player.teleportTo(level, loc.x(), loc.y(), loc.z(), loc.yaw(), loc.pitch());
        return true;
    }

    private static ServerLevel resolveLevel(MinecraftServer server, String dimension) {
        try {
            // Any parse failure makes the method return null, the same result as a dimension the
            // server has no level for.
            ResourceLocation id = ResourceLocation.parse(dimension);
            return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns true if the given command root is on the allow-list for jailed
     * players. Handles leading slash and namespace prefixes.
     */
    public boolean isCommandAllowed(String command) {
        // Example: " /Minecraft:MSG bob" becomes "/minecraft:msg bob", loses the slash, is cut at
        // the first space to "minecraft:msg", then keeps the text after the colon, "msg", which is
        // allowed.
        if (command == null || command.isBlank()) return false;
        String root = command.trim().toLowerCase();
        if (root.startsWith("/")) root = root.substring(1);
        int sep = root.indexOf(' ');
        if (sep >= 0) root = root.substring(0, sep);
        // The namespace is stripped after the space cut, so a colon inside the arguments cannot
        // change the root.
        sep = root.indexOf(':');
        if (sep >= 0) root = root.substring(sep + 1);
        return ALLOWED_COMMANDS.contains(root);
    }

    /**
     * Called on login: teleports jailed players to the jail location and sends
     * a reminder.
     *
     * @return true if the player was jailed and reapplied
     */
    public boolean handleLogin(ServerPlayer player) {
        if (player == null) return false;
        UUID id = player.getUUID();
        JailEntry entry = jailed.get(id);
        if (entry == null) return false;
        MinecraftServer server = player.getServer();
        // A timed entry that has run out is released here through unjail, which also returns the
        // player to any stored position.
        if (entry.expired()) {
            unjail(id, server);
            return false;
        }
        // Jailed while offline: the login spot is where a release brings them back.
        ServerLevel level = player.serverLevel();
        // Saves only when a position was actually added; a player jailed while online already has
        // one and keeps it.
        if (previous.putIfAbsent(id, new JailLocation(level.dimension().location().toString(),
                player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot())) == null) {
            saveEntries();
        }
        teleportToJail(player, server);
        if (entry.permanent()) {
            player.sendSystemMessage(Component.translatable(
                    "aap.jail.notify.permanent", entry.reason()).withStyle(ChatFormatting.RED));
        } else {
            player.sendSystemMessage(Component.translatable(
                    "aap.jail.login.reminder", TimeFormat.duration(entry.remainingMs()),
                    entry.reason()).withStyle(ChatFormatting.RED));
        }
        return true;
    }

    /**
     * Field names become the entries and previous keys of jail.json; load still checks them for
     * null because the JSON can set them to null.
     */
    private static final class JailStore {
        Map<UUID, JailEntry> entries = new HashMap<>();
        Map<UUID, JailLocation> previous = new HashMap<>();
    }
}
