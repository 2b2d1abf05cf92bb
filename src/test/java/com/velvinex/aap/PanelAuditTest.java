/*
 * Checks staff records and panel views: audit and watch logs fed by commands and game-mode
 * changes, the player list with its online filter, search and paging, client screen themes, and
 * that a restart leaves the logs, traps and drops in world/aap while reload rereads the mute
 * store.
 */
package com.velvinex.aap;

import static com.velvinex.aap.TestServer.has;
import static com.velvinex.aap.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanelAuditTest {

    @TempDir
    Path dir;

    @Test
    void auditAndWatchLogsRecordStaffActions() throws IOException {
        TestServer server = new TestServer(dir);
        server.run("join Alice op", "join Bob", "join Dave op");
        Path config = server.file("config/aap.json");
        // Watch logging is off by default, so the test turns it on in the file and reloads before
        // any watched action.
        Files.writeString(config, Files.readString(config).replace("\"watchEnabled\": false", "\"watchEnabled\": true"));
        List<String> out = server.run("/aap reload", "Alice /aap setjail", "Alice /aap jail Bob 5", "Alice /aap freeze Bob",
                "Alice /give Alice minecraft:diamond", "Alice /aap gamemode creative",
                "Alice /aap auditlog", "Alice /aap auditlog Bob", "Dave /aap watchlog", "Dave /aap watchlog Alice");
        // Alice's own commands appear in the audit log as CMD entries, and actions on Bob are
        // found under his name.
        has(out, "[Alice]  Alice · CMD (aap jail Bob 5)");
        has(out, "[Alice] Audit log for Bob:");
        has(out, "[Alice]  Alice · FREEZE -> Bob");
        has(out, "[Dave] [Watch] Alice ran the command: give Alice minecraft:diamond");
        has(out, "[Dave] [Watch] Alice switched to Creative mode");
        // Watch alerts go to other staff only; Alice does not see her own.
        lacks(out, "[Alice] [Watch]");
        has(out, "[Dave] Watch log (Alice):");
        has(out, "[Dave]  Alice · GAMEMODE · survival -> creative");
        has(out, "[Dave]  Alice · CMD · give Alice minecraft:diamond");
    }

    @Test
    void adminPanelListsFiltersSearchesAndPages() {
        TestServer server = new TestServer(dir);
        // Carol is known only from before the restart, so she is listed as offline.
        server.run("join Carol", "quit Carol");
        server.restart();
        List<String> lines = new ArrayList<>(List.of("join Alice op"));
        // 36 players plus Alice and Carol make 38, so slot 53 turns to a page where P36 and Carol
        // appear.
        for (int i = 1; i <= 36; i++) lines.add(String.format("join P%02d", i));
        server.run(lines.toArray(String[]::new));
        List<String> out = server.run("Alice /aap", "Alice click 53");
        has(out, "  9: Alice x1 | Online");
        has(out, "Players listed: 38");
        has(out, "  9: P36 x1 | Online");
        has(out, "  10: Carol x1 | Offline");
        // Slot 0 switches to online players only, dropping Carol and leaving 37.
        out = server.run("Alice click 0");
        lacks(out, "Carol");
        has(out, "Players listed: 37");
        // Slot 4 asks for a search typed in chat; ca matches only Carol, and clicking 4 again and
        // cancelling brings back all 38.
        out = server.run("Alice click 4", "Alice chat ca", "Alice click 4", "Alice chat cancel",
                "Alice complete /aap jail ");
        has(out, "  9: Carol x1 | Offline");
        has(out, "Players listed: 1 | Current search: ca");
        has(out, "Players listed: 38");
        // Tab completion for jail also offers the offline Carol.
        has(out, "[Alice suggest] Alice, Carol, P01");
    }

    @Test
    void clientThemesOnlyAapScreens() {
        TestServer server = new TestServer(dir, "Alice");
        List<String> out = server.run("join Alice op", "join Bob", "Alice /aap", "Alice /aap invsee Bob");
        // Only the admin panel is drawn with the themed screen; the invsee menu right after it
        // uses the plain container screen.
        assertTrue(String.join("\n", out).contains(
                "[Alice screen] ThemedContainerScreen\n[Alice menu] Inventory: Bob\n[Alice screen] ContainerScreen"), out::toString);
    }

    @Test
    void stopFlushesLogsAndReloadReadsStores() throws IOException {
        TestServer server = new TestServer(dir);
        server.run("join Alice op", "join Bob", "join Dave op");
        Path config = server.file("config/aap.json");
        Files.writeString(config, Files.readString(config).replace("\"watchEnabled\": false", "\"watchEnabled\": true"));
        server.run("/aap reload", "Alice /aap freeze Bob", "Alice /aap unfreeze Bob", "Alice /give Bob x", "Alice /tp Bob",
                "Bob give minecraft:diamond 2", "Bob toss 0", "Alice /aap trap Bob");
        server.restart();
        // After the restart each file holds what was recorded before it: the unfreeze, the watched
        // tp, Bob's trap and a single drop.
        assertTrue(Files.readString(server.file("world/aap/audit.json")).contains("UNFREEZE"));
        assertTrue(Files.readString(server.file("world/aap/watch.json")).contains("tp Bob"));
        assertTrue(Files.readString(server.file("world/aap/traps.json")).contains("\"targetName\": \"Bob\""));
        assertTrue(Files.list(server.file("world/aap/drops")).count() == 1);

        server.run("join Bob");
        // A mute written straight into mutes.json takes effect only after reload, and an expiresAt
        // of 0 shows as Permanent.
        Files.writeString(server.file("world/aap/mutes.json"), "{\"" + server.player("Bob").getUUID()
                + "\": {\"reason\": \"Spam\", \"by\": \"Alice\", \"mutedAt\": 1, \"expiresAt\": 0}}");
        List<String> out = server.run("Bob chat before", "/aap reload", "Bob chat after");
        has(out, "<Bob> before");
        has(out, "[Bob] You are muted (Permanent). Reason: Spam");
        lacks(out, "<Bob> after");
    }
}
