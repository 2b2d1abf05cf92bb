/*
 * Checks that the team browser adds up the Open Parties and Claims claims of the team's members:
 * Alice and Bob claim three chunks, one force-loaded, while Carl, outside the team, adds nothing.
 */
package com.velvinex.aap;

import static com.velvinex.aap.TestServer.has;
import static com.velvinex.aap.TestServer.id;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs in its own JVM (pom.xml): ClaimsReader decides once per JVM whether OPaC is loaded. */
class OpacClaimsTest {

    @TempDir
    Path dir;

    @Test
    void teamBrowserSumsTheMembersOpacClaims() throws Exception {
        String team = "11111111-2222-3333-4444-555555555555";
        Path file = dir.resolve("world/data/ftbteams/teams/" + team + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"id\":\"" + team + "\",\"display_name\":\"Builders\",\"type\":\"party\",\"ranks\":{\""
                + id("Alice") + "\":\"owner\",\"" + id("Bob") + "\":\"member\"}}");
        // No client view is printed, and Open Parties and Claims is enabled.
        TestServer server = new TestServer(dir, null, "openpartiesandclaims");
        List<String> teams = server.run("join Alice op", "join Bob", "join Carl", "Alice claim force",
                "Alice tp 40 64 0", "Alice claim", "Bob tp 80 64 0", "Bob claim", "Carl tp 80 64 0", "Carl claim",
                "Carl tp 120 64 0", "Carl claim", "Alice /aap", "Alice click 8");
        // Carl stands in Bob's claimed chunk, so his claim there is refused.
        has(teams, "[console !] Carl claim", "already claimed");
        has(teams, "0: Builders", "Claimed chunks: 3", "Force-loaded chunks: 1");
    }
}
