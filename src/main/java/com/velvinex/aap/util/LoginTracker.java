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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;

/**
 * Stores login and logout timestamps per player, persisted as JSON.
 *
 * <p>Writes are asynchronous via a single daemon executor with a
 * temp-and-rename strategy for atomicity.
 */
public final class LoginTracker {

    private static final LoginTracker INSTANCE = new LoginTracker();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * JSON object keys are strings, so UUIDs are written as text and parsed back on load.
     */
    private static final Type MAP_TYPE =
            new TypeToken<Map<String, LoginRecord>>() { }.getType();

    /** Persisted login and logout timestamps plus the most recent observed IP for a single player. */
    public record LoginRecord(String name, long firstSeen, long lastLogin, long lastLogout, String lastIp) { }

    private final Map<UUID, LoginRecord> records = new ConcurrentHashMap<>();
    private volatile Path file;
    /**
     * Null before init and after shutdown. flush then writes on the calling thread.
     */
    private volatile ExecutorService executor;

    private LoginTracker() { }

    public static LoginTracker getInstance() { return INSTANCE; }

    /** Loads the persisted store and starts the background writer. */
    public void init() {
        this.file = AAPPaths.data("logins.json");
        load();
        // A repeated init keeps a running executor instead of starting a second writer.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "AAP-LoginTracker");
                // Daemon, so it never holds the JVM open. Writes still queued at exit are lost
                // unless shutdown runs first.
                t.setDaemon(true);
                return t;
            });
        }
    }

    /** Flushes pending writes and shuts down the background writer. */
    public void shutdown() {
        // Queued before shutdown, so the final snapshot is still accepted and written.
        flush();
        ExecutorService exec = executor;
        if (exec != null) {
            exec.shutdown();
            try {
                // Waits up to 5 seconds for queued writes, then interrupts what remains.
                if (!exec.awaitTermination(5, TimeUnit.SECONDS)) {
                    exec.shutdownNow();
                }
            } catch (InterruptedException ex) {
                exec.shutdownNow();
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }

    /**
     * Records a login for the supplied player. Stores the player's UUID, current
     * name, IP address, and current time as the last-login stamp.
     */
    public void recordLogin(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.getUUID();
        String name = player.getGameProfile().getName();
        String ip = resolveIp(player);
        long now = System.currentTimeMillis();
        records.compute(id, (uuid, old) -> {
            // The earliest firstSeen is kept, and 0 is treated as unset.
            long firstSeen = old != null && old.firstSeen() > 0 ? old.firstSeen() : now;
            long lastLogout = old != null ? old.lastLogout() : 0L;
            String keptName = name != null ? name : (old != null ? old.name() : "");
            // A blank or missing address keeps the previously stored one.
            String keptIp = (ip != null && !ip.isBlank()) ? ip : (old != null ? old.lastIp() : "");
            return new LoginRecord(keptName, firstSeen, now, lastLogout, keptIp == null ? "" : keptIp);
        });
        flush();
    }

    /** Records a logout timestamp for the supplied player, creating a record if none exists yet. */
    public void recordLogout(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.getUUID();
        String name = player.getGameProfile().getName();
        long now = System.currentTimeMillis();
        records.compute(id, (uuid, old) -> {
            long firstSeen = (old != null && old.firstSeen() > 0) ? old.firstSeen() : now;
            // A logout with no earlier record uses the logout time as the login time too.
            long lastLogin = old != null ? old.lastLogin() : now;
            String keptName = name != null ? name : (old != null ? old.name() : "");
            String keptIp = old != null ? old.lastIp() : "";
            return new LoginRecord(keptName, firstSeen, lastLogin, now, keptIp == null ? "" : keptIp);
        });
        flush();
    }

    /** Returns the record for the supplied UUID, or {@code null} if unknown. */
    public LoginRecord get(UUID id) {
        if (id == null) return null;
        return records.get(id);
    }

    /** Returns an unmodifiable snapshot of all records keyed by UUID. */
    public Map<UUID, LoginRecord> snapshot() {
        return Collections.unmodifiableMap(new HashMap<>(records));
    }

    /** Writes a snapshot of all records, on the background writer when it is running. */
    public void flush() {
        ExecutorService exec = executor;
        // The snapshot is taken here on the calling thread, so a queued write stores the state as
        // of this call.
        Map<String, LoginRecord> raw = new LinkedHashMap<>();
        for (Map.Entry<UUID, LoginRecord> e : records.entrySet()) {
            raw.put(e.getKey().toString(), e.getValue());
        }
        if (exec == null || exec.isShutdown()) {
            write(raw);
            return;
        }
        try {
            // submit can still reject if shutdown lands after the check above. The write then runs
            // inline.
            exec.submit(() -> write(raw));
        } catch (Exception ex) {
            write(raw);
        }
    }

    private void load() {
        records.clear();
        Path path = file;
        if (path == null || !Files.exists(path)) return;
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Map<String, LoginRecord> raw = GSON.fromJson(r, MAP_TYPE);
            if (raw != null) {
                for (Map.Entry<String, LoginRecord> e : raw.entrySet()) {
                    if (e.getValue() == null) continue;
                    try {
                        // Keys that are not valid UUIDs are skipped, as are null values above.
                        records.put(UUID.fromString(e.getKey()), e.getValue());
                    } catch (IllegalArgumentException ignored) { }
                }
            }
        } catch (Exception ex) {
            // Records were cleared before reading, so a parse failure leaves none.
            AAPMod.LOGGER.error("Failed to read login records from {}", path, ex);
        }
    }

    /**
     * Synchronized so an inline write and a background write never use the .tmp file at once.
     */
    private synchronized void write(Map<String, LoginRecord> raw) {
        Path path = file;
        if (path == null) return;
        try {
            Files.createDirectories(path.getParent());
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(raw, MAP_TYPE, w);
            }
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            AAPMod.LOGGER.error("Failed to write login records to {}", path, ex);
        }
    }

    /** Resolves the player's IP, stripping any port suffix. Returns an empty string if unavailable. */
    private static String resolveIp(ServerPlayer player) {
        try {
            // When this yields nothing or throws, the connection's remote address is used instead.
            String ip = player.getIpAddress();
            if (ip != null && !ip.isBlank()) return stripPort(ip);
        } catch (Exception ignored) { }
        try {
            if (player.connection == null || player.connection.getConnection() == null) return "";
            Object remote = player.connection.getConnection().getRemoteAddress();
            if (remote == null) return "";
            return stripPort(remote.toString());
        } catch (Exception ex) {
            return "";
        }
    }

    private static String stripPort(String address) {
        if (address == null) return "";
        String addr = address.trim();
        if (addr.startsWith("/")) addr = addr.substring(1);
        // IPv6 with a port is written [address]:port
        if (addr.startsWith("[") && addr.indexOf(']') > 0) return addr.substring(1, addr.indexOf(']'));
        int colon = addr.lastIndexOf(':');
        if (colon > 0 && addr.indexOf(':') == colon) {
            addr = addr.substring(0, colon);
        }
        return addr;
    }
}
