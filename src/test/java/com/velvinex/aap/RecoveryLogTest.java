/*
 * Checks the recovery records kept under world/aap: inventory snapshots and the events that take
 * them, drop and death logs with their per-player limits and on/off settings, and pruning of old
 * deaths. Settings are changed by editing config/aap.json and reloading.
 */
package com.velvinex.aap;

import static com.velvinex.aap.TestServer.has;
import static com.velvinex.aap.TestServer.lacks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecoveryLogTest {

    /**
     * Bob's UUID, used to build his file paths before he has joined.
     */
    static final String BOB = "faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b";

    @TempDir
    Path dir;

    /** Sets settings in config/aap.json (name, value, ...) and runs {@code /aap reload}. */
    static void config(TestServer server, String... settings) throws IOException {
        Path file = server.file("config/aap.json");
        String json = Files.readString(file);
        for (int i = 0; i < settings.length; i += 2) {
            // The regex replaces each value up to the next comma or newline, so it works for
            // one-line values such as numbers and booleans.
            json = json.replaceAll("\"" + settings[i] + "\": [^,\\n]*", "\"" + settings[i] + "\": " + settings[i + 1]);
        }
        Files.writeString(file, json);
        server.run("/aap reload");
    }

    @Test
    void snapshotsAreTakenOnJoinLogoutDeathCreativeAndTheInterval() throws IOException {
        TestServer server = new TestServer(dir);
        // This run gives the join, logout, death and gamemode snapshots; the death one still holds
        // the diamond stack.
        server.run("join Alice op", "join Bob", "Bob give minecraft:diamond 5", "Bob die", "quit Bob", "join Bob",
                "Alice /aap gamemode creative Bob");
        config(server, "invSnapshotIntervalMinutes", "1");
        // 1200 ticks is one minute at 20 ticks per second, matching the 1-minute interval.
        server.run("Bob give minecraft:dirt", "tick 1200");

        List<String> menu = server.run("Alice /aap invhistory Bob");
        has(menu, "[Alice menu] Inventory Snapshots: Bob");
        for (String reason : new String[] {"join", "logout", "death", "gamemode", "interval"}) {
            has(menu, "Reason: " + reason + " |");
        }
        has(menu, "Reason: death | Items: 1");
    }

    @Test
    void intervalSnapshotIsTakenAfterOneThatFailedToWrite() throws IOException {
        TestServer server = new TestServer(dir);
        // A plain file where Bob's snapshot folder would go makes the join snapshot fail to write;
        // deleting it lets the interval snapshot succeed.
        Path blocked = Files.createFile(server.file("world/aap/snapshots/" + BOB));
        server.run("join Alice op", "join Bob");
        Files.delete(blocked);
        config(server, "invSnapshotIntervalMinutes", "1");
        has(server.run("tick 1200", "Alice /aap invhistory Bob"), "Reason: interval |");
    }

    @Test
    void dropAndDeathLogsRecordOnlyWhileEnabledAndKeepTheirNewestEntries() throws IOException {
        TestServer server = new TestServer(dir);
        // With limits of two, only the newest two drops and deaths remain: stone and dirt, drown
        // and fall.
        config(server, "dropLogMaxPerPlayer", "2", "deathLogMaxPerPlayer", "2");
        server.run("join Alice op", "join Bob", "Bob give minecraft:diamond", "Bob give minecraft:dirt 3",
                "Bob give minecraft:stone 7", "Bob toss 0", "Bob toss 1", "Bob toss 2",
                "Bob die lava", "Bob die fall", "Bob die drown");
        config(server, "dropLogEnabled", "false", "deathLogEnabled", "false");
        // Both logs are off here, so the gold drop and the magic death are not recorded.
        server.run("Bob give minecraft:gold_ingot", "Bob toss 0", "Bob die magic");

        List<String> drops = server.run("Alice /aap droplog Bob");
        // Entries are numbered newest first.
        has(drops, "0: Stone x7", "Count: 7");
        has(drops, "1: Dirt x3");
        lacks(drops, "Diamond");
        lacks(drops, "Gold Ingot");
        List<String> deaths = server.run("Alice /aap deaths Bob");
        has(deaths, "0: ", "Cause: drown");
        has(deaths, "1: ", "Cause: fall");
        lacks(deaths, "Cause: lava");
        lacks(deaths, "Cause: magic");
    }

    @Test
    void deathsPastTheirRetentionArePrunedByThePeriodicPass() throws IOException {
        Path index = dir.resolve("world/aap/deaths/" + BOB + "/index.json");
        Files.createDirectories(index.getParent());
        // A death with a time of 1 ms after the epoch is long past its retention.
        Files.writeString(index, "[{\"id\": 1, \"time\": 1, \"dim\": \"minecraft:overworld\", \"cause\": \"lava\"}]");
        TestServer server = new TestServer(dir);
        has(server.run("join Alice op", "join Bob", "Alice /aap deaths Bob"), "Cause: lava");
        // It stays listed until the periodic pass, run within these 6000 ticks (five minutes),
        // removes it.
        has(server.run("tick 6000", "Alice /aap deaths Bob"), "No deaths recorded.");
    }
}
