/*
 * Runs a TestServer through scripted joins and commands to check how config/aap.json is handled:
 * it is written with defaults, reread by /aap reload, kept at defaults for missing fields or an
 * unreadable file, and updated when a command changes a setting. The last test checks which /aap
 * commands a non-op can use. Each test gets a fresh temporary folder as the server root.
 */
package com.velvinex.aap;

import static com.velvinex.aap.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPermissionsTest {

    @TempDir
    Path dir;

    @Test
    void reloadAppliesAChangedSetting() throws Exception {
        TestServer server = new TestServer(dir);
        Path config = server.file("config/aap.json");
        String written = Files.readString(config);
        // The file is edited by exact text, so the test first checks that the default 30 appears
        // in this formatting; otherwise the replace below would change nothing and the 45 check
        // would fail for the wrong reason.
        assertTrue(written.contains("\"jailDefaultMinutes\": 30"), written);
        // A jail point is set before every jail command in these tests.
        server.run("join Alice op", "join Bob", "Alice /aap setjail");
        Files.writeString(config, written.replace("\"jailDefaultMinutes\": 30", "\"jailDefaultMinutes\": 45"));
        has(server.run("Alice /aap reload", "Alice /aap jail Bob"), "[Alice] Jailed Bob (45m).");
    }

    @Test
    void missingFieldKeepsItsDefaultAndAnUnreadableFileKeepsTheDefaults() throws Exception {
        Path config = dir.resolve("config/aap.json");
        Files.createDirectories(config.getParent());
        // Only one field is given, so 5 replaces its default, while the radius of 16 and
        // enforcement No show that the other fields keep theirs.
        Files.writeString(config, "{\"jailDefaultMinutes\": 5}");
        TestServer server = new TestServer(dir);
        List<String> partial = server.run("join Alice op", "join Bob", "Alice /aap setjail",
                "Alice /aap jail Bob", "Alice /aap jailradius", "Alice /aap unjail Bob");
        has(partial, "[Alice] Jailed Bob (5m).");
        has(partial, "[Alice] Jail radius: 16 blocks (enforced: No)");
        // A reload that cannot parse the file falls back to all defaults, not to the last good
        // values: the jail length goes back to 30 rather than staying 5.
        Files.writeString(config, "{\"jailDefaultMinutes\": 5,, broken");
        has(server.run("Alice /aap reload", "Alice /aap jail Bob"), "[Alice] Jailed Bob (30m).");
    }

    @Test
    void loginQueueStatusHoldsAcrossRestart() {
        TestServer server = new TestServer(dir);
        has(server.run("join Alice op", "Alice /aap loginqueue"), "[Alice] Login queue enabled: No");
        has(server.run("Alice /aap loginqueue on"), "[Alice] Login queue enabled.");
        // Players must join again after each restart. The on setting survives this restart, and
        // the off sent in the next batch shows only after the second restart.
        server.restart();
        has(server.run("join Alice op", "Alice /aap loginqueue", "Alice /aap loginqueue off"),
                "[Alice] Login queue enabled: Yes");
        server.restart();
        has(server.run("join Alice op", "Alice /aap loginqueue"), "[Alice] Login queue enabled: No");
    }

    @Test
    void jailRadiusShowsAndSavesRadiusAndEnforcement() throws Exception {
        TestServer server = new TestServer(dir);
        List<String> out = server.run("join Alice op", "Alice /aap jailradius", "Alice /aap jailradius 12",
                "Alice /aap jailradius");
        has(out, "[Alice] Jail radius: 16 blocks (enforced: No)");
        has(out, "[Alice] Jail radius: 12 blocks (enforced: Yes)");
        String saved = Files.readString(server.file("config/aap.json"));
        // Setting a radius also switches enforcement on, and both values are written to the config
        // file.
        assertTrue(saved.contains("\"jailProximityRadius\": 12") && saved.contains("\"jailEnforceProximity\": true"), saved);
    }

    @Test
    void opRunsThePanelOthersAreRefusedAndCheckwarnIsForEveryone() {
        TestServer server = new TestServer(dir);
        List<String> out = server.run("join Alice op", "join Bob", "Alice /aap", "Bob /aap jail Alice",
                "Alice /aap open Bob", "Bob /aap checkwarn");
        has(out, "[Alice menu] Admin Panel");
        // Bob gets both a parse error and a permission refusal, no menu ever opens for him, and
        // checkwarn still answers him.
        has(out, "[Bob !] Incorrect argument for command");
        has(out, "[Bob] You do not have permission to do that.");
        TestServer.lacks(out, "[Bob menu]");
        has(out, "[Bob] No warnings.");
    }
}
