/*
 * Starts a server in a temporary folder and checks that the mod reloads from the console. It also
 * checks that the admin panel opens for an operator under both /aap and /adminpanel, but never for
 * an ordinary player.
 */
package com.velvinex.aap;

import static com.velvinex.aap.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {

    @TempDir
    Path dir;

    @Test
    void modStartsReloadsAndOpensThePanelForAnOpOnly() {
        TestServer server = new TestServer(dir);
        List<String> reload = server.run("/aap reload");
        has(reload, "[console] Reloading AAP configuration and data...");
        has(reload, "[console] AAP configuration and data reloaded.");

        // Click 0 switches the player filter to online players only, and slot 9 lists Alice as
        // online.
        List<String> panel = server.run("join Alice op", "Alice /aap", "Alice click 0");
        has(panel, "[Alice menu] Admin Panel");
        has(panel, "  9: Alice x1", "Online");
        has(panel, "  0: Showing online players only");
        has(server.run("Alice close", "Alice /adminpanel"), "[Alice menu] Admin Panel");

        List<String> refused = server.run("join Bob", "Bob /aap", "Bob /adminpanel");
        // Exactly two refusals, one for /aap and one for /adminpanel, and no menu line at all for
        // Bob.
        assertEquals(2, refused.stream().filter(l -> l.equals("[Bob] You do not have permission to do that.")).count());
        assertTrue(refused.stream().noneMatch(l -> l.startsWith("[Bob menu]")));
    }
}
