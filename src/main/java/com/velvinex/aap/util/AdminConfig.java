package com.velvinex.aap.util;

import com.velvinex.aap.AAPMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The mod's settings, stored as {@code config/aap.json}.
 *
 * <p>A missing file is written with the defaults; a field missing from the file keeps
 * its default; an unreadable file is logged and the defaults are used.
 */
public final class AdminConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = AAPMod.MOD_ID + ".json";

    /** All settings, with their defaults. */
    public static final class Data {
        /**
         * Gson builds Data through its no-arg constructor, so these initialisers are the defaults
         * that any key absent from the file keeps.
         */
        public int jailDefaultMinutes = 30;
        public int jailProximityRadius = 16;
        public boolean jailEnforceProximity = false;
        public boolean jailBlockCommands = true;
        public int muteDefaultMinutes = 10;
        /** Days a warning stays active; 0 means warnings never expire. */
        public int warnExpiryDays = 30;
        public boolean loginQueueEnabled = false;
        public boolean nameTagHideBehindWalls = false;

        public boolean dropLogEnabled = true;
        public int dropLogMaxPerPlayer = 200;
        public int dropLogRetentionHours = 72;
        public boolean deathLogEnabled = true;
        public int deathLogMaxPerPlayer = 20;
        public int deathLogRetentionDays = 14;
        public boolean invSnapshotEnabled = true;
        public boolean invSnapshotIncludeEnderChest = true;
        public int invSnapshotIntervalMinutes = 10;
        public int invSnapshotMaxPerPlayer = 50;
        public int invSnapshotRetentionHours = 72;
        public boolean auditLogEnabled = true;
        public int auditLogRetentionDays = 30;

        public boolean watchEnabled = false;
        /** {@code "staff"} watches players holding the open permission; {@code "all"} every player. */
        public String watchScope = "staff";
        /**
         * A JSON list replaces this whole default list rather than merging with it; it is mutable
         * so it can be edited at runtime.
         */
        public List<String> watchCommands = new ArrayList<>(List.of(
                "gamemode", "give", "op", "deop", "tp", "effect", "enchant", "summon", "kill"));
        public boolean watchAlertAdmins = true;
        public int watchRetentionDays = 30;

        public boolean trapEnabled = true;
        public boolean trapAlertAdmins = true;
        public int trapApproachRadius = 5;
        public String trapOre = "minecraft:diamond_ore";
        public int trapMinDistance = 8;
        public int trapMaxDistance = 24;
        public int trapMinY = -58;
        public int trapMaxY = 16;

        public boolean vanishFakeJoinLeave = true;
        public String stopDiscordInvite = "";
        public int stopReminderSeconds = 30;
    }

    /**
     * load() swaps in a whole new object, so a caller holding an older reference keeps seeing the
     * old values.
     */
    private static volatile Data data = new Data();
    private static volatile Path file;

    private AdminConfig() {
    }

    /** Resolves the config file in NeoForge's config dir and loads it. */
    public static void init() {
        file = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        load();
    }

    /** Re-reads the file. */
    public static void reload() {
        // If reload runs before init, it resolves the file path itself.
        if (file == null) file = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        load();
    }

    /** @return the live settings; changes take effect at once and persist with {@link #save()} */
    public static Data get() {
        return data;
    }

    private static void load() {
        Path path = file;
        if (!Files.exists(path)) {
            data = new Data();
            // A missing file is written with the defaults so there is a file to edit.
            save();
            return;
        }
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            Data loaded = GSON.fromJson(r, Data.class);
            // An empty file makes Gson return null, which also falls back to the defaults.
            data = loaded == null ? new Data() : loaded;
        } catch (Exception ex) {
            AAPMod.LOGGER.error("Failed to read {}, using the defaults", path, ex);
            data = new Data();
        }
    }

    /** Atomically (temp-file + move) writes the live settings. */
    public static synchronized void save() {
        Path path = file;
        // Before init the path is unknown, so saving does nothing.
        if (path == null) return;
        try {
            Files.createDirectories(path.getParent());
            // The temp file sits in the same directory so the move can be a rename on one file
            // system.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(data, Data.class, w);
            }
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ex) {
            AAPMod.LOGGER.error("Failed to write {}", path, ex);
        }
    }
}
