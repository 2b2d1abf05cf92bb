/*
 * Checks coloured name tags as seen from a player's client: the tab-list entry and the floating
 * tag each print the name followed by one colour per letter. Styles and the hide-behind-blocks
 * setting must survive a restart and reach players who join later.
 */
package com.velvinex.aap;

import static com.velvinex.aap.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NameTagTest {

    /**
     * Bob has three letters, so a solid red style prints the same colour three times.
     */
    private static final String RED = "Bob #FF5555 #FF5555 #FF5555";

    @TempDir
    Path dir;

    @Test
    void nametagColoursTabListAndTagAndHoldsAcrossRestart() {
        // The second argument names the player whose client view, such as tab list and tags, is
        // printed.
        TestServer server = new TestServer(dir, "Alice");
        List<String> solid = server.run("join Alice op", "join Bob", "Alice /aap nametag Bob solid #FF5555", "Alice look Bob");
        has(solid, "[Bob tab] =Bob " + RED);
        has(solid, "[Alice nametag] " + RED);

        String still = has(server.run("Alice /aap nametag Bob rainbow", "Alice look Bob"), "[Alice nametag] Bob");
        String moved = has(server.run("tick", "Alice look Bob"), "[Alice nametag] Bob");
        // Rainbow gives the letters different colours: splitting the line on spaces and skipping
        // the prefix and name leaves three distinct values, and after a tick they have shifted.
        assertEquals(3, Arrays.stream(still.split(" ")).skip(3).distinct().count(), still);
        assertNotEquals(still, moved);

        // The colour name red gives the same value as #FF5555.
        has(server.run("Alice /aap nametag Bob solid red", "Alice look Bob"), "[Alice nametag] " + RED);
        server.restart();
        List<String> after = server.run("join Alice op", "join Bob", "Alice look Bob");
        has(after, "[Alice tab] =Bob " + RED);
        has(after, "[Alice nametag] " + RED);

        List<String> cleared = server.run("Alice /aap nametag Bob clear", "Alice look Bob");
        // Clearing prints plain white letters rather than no colours.
        has(cleared, "[Alice tab] =Bob Bob #FFFFFF #FFFFFF #FFFFFF");
        has(cleared, "[Alice nametag] Bob #FFFFFF #FFFFFF #FFFFFF");
        has(server.run("Alice /aap nametag Nobody solid red"), "[Alice !] Player not found.");
    }

    @Test
    void nametaghideHidesTagsBehindStoneAndHoldsAcrossRestart() {
        TestServer server = new TestServer(dir, "Alice");
        server.run("join Alice op", "join Bob", "Alice /aap nametaghide on");
        has(server.run("Alice look Bob"), "[Alice nametag] Bob");
        // At Y 40 Bob is below ground, so stone blocks the line of sight and the tag is hidden.
        has(server.run("Bob tp 0.5 40 0.5", "Alice look Bob"), "[Alice nametag] (hidden)");
        server.restart();
        has(server.run("join Alice op", "join Bob", "Bob tp 0.5 40 0.5", "Alice look Bob"), "[Alice nametag] (hidden)");
        has(server.run("Alice /aap nametaghide off", "Alice look Bob"), "[Alice nametag] Bob");
    }

    @Test
    void playerJoiningLaterSeesTheStyles() {
        TestServer server = new TestServer(dir, "Alice");
        // The style is set from the console before Carol and Alice join, so each receives it when
        // joining.
        List<String> out = server.run("join Bob", "/aap nametag Bob solid #FF5555", "join Carol", "join Alice", "Alice look Bob");
        has(out, "[Carol tab] =Bob " + RED);
        has(out, "[Alice tab] =Bob " + RED);
        has(out, "[Alice nametag] " + RED);
    }
}
