/*
 * Checks the chest-style menus reached from the admin panel: the player detail menu and the menus
 * it links to, inventory snapshots, the death and drop logs, ender chests online and offline, and
 * team and detail lines read from FTB Teams, FTB Chunks and FTB Essentials files written into the
 * world folder. Menus are driven by click commands on slot numbers and read back as numbered item
 * lines in the output.
 */
package com.velvinex.aap;

import static com.velvinex.aap.TestServer.has;
import static com.velvinex.aap.TestServer.id;
import static com.velvinex.aap.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenusTest {

    @TempDir
    Path dir;

    /**
     * Writes a text file under the server root, creating the parent folders first, since
     * Files.writeString fails if they are missing.
     */
    private void write(TestServer server, String file, String text) throws Exception {
        Path path = server.file(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    @Test
    void detailMenuShowsStateAndOpensEachMenuForAdminsHoldingItsNode() {
        TestServer server = new TestServer(dir);
        // In the admin panel Alice is listed at slot 9 and Bob at 10, so clicking 10 opens Bob's
        // details.
        List<String> detail = server.run("join Alice op", "join Bob", "Alice /aap", "Alice click 10");
        has(detail, "[Alice menu] Player Details: Bob");
        has(detail, "13: Bob", "Online", "Warnings: 0", "Jailed: No", "Muted: No", "Frozen: No", "Vanished: No");
        // Each entry maps a detail-menu slot to a line it must produce; slot 49 goes back to the
        // panel, and slot 28 starts a chat prompt instead of opening a menu.
        Map<Integer, String> opens = Map.of(30, "[Alice menu] Warnings: Bob", 32, "[Alice menu] Game Mode: Bob",
                34, "[Alice menu] Inventory: Bob", 37, "[Alice menu] Ender chest: Bob",
                39, "[Alice menu] Inventory Snapshots: Bob", 41, "[Alice menu] Drop Log: Bob",
                43, "[Alice menu] Death Log: Bob", 49, "[Alice menu] Admin Panel",
                28, "[Alice] Type the reason for the warning in chat.");
        // Every slot is tried from a freshly opened panel, because each click leaves a different
        // menu open.
        opens.forEach((slot, shown) -> has(server.run("Alice /aap", "Alice click 10", "Alice click " + slot), shown));
        // The warning prompt from slot 28 is still waiting for chat, so it is cancelled before
        // Alice rejoins with aap.recover denied.
        server.run("Alice chat cancel", "quit Alice", "perm Alice aap.recover false", "join Alice op");

        // Without the node, the snapshot button still sits in slot 39 but says the permission is
        // missing, and clicking it leaves the detail menu open.
        has(server.run("Alice /aap", "Alice click 10"), "39: Inventory history", "You do not have permission");
        List<String> denied = server.run("Alice click 39");
        has(denied, "[Alice menu] Player Details: Bob");
        lacks(denied, "Inventory Snapshots");
    }

    @Test
    void snapshotItemsAreGivenTakenAndRestored() {
        TestServer server = new TestServer(dir);
        // Rejoining gives a join snapshot holding the five diamonds.
        server.run("join Alice op", "join Bob", "Bob give minecraft:diamond 5", "quit Bob", "join Bob");
        has(server.run("Alice /aap invhistory Bob"), "0: ", "Reason: join", "Items: 1");
        // Opening the snapshot lists its stacks; a plain click on a stack gives one item to the
        // player.
        has(server.run("Alice click 0"), "0: Diamond x5", "give one to the player");

        // Bob already holds five diamonds, so one more makes six.
        has(server.run("Alice click 0", "Bob inv"), "[Bob inv] 0: Diamond x6");
        // The end of a double click, a number key and the drop key run no action.
        List<String> otherClicks = server.run("Alice click 0 pickup_all", "Alice click 0 swap 1", "Alice click 0 throw",
                "Bob inv", "Alice inv");
        // Neither inventory changes: Bob stays at six and Alice gets nothing.
        has(otherClicks, "[Bob inv] 0: Diamond x6");
        lacks(otherClicks, "[Alice inv]");
        // A right click gives the item to the admin instead of the player.
        has(server.run("Alice click 0 right", "Alice inv"), "[Alice inv] 0: Diamond x1");
        // Slot 47 gives the whole snapshot to Bob: 6 plus 5 makes 11.
        has(server.run("Alice click 47", "Bob inv"), "[Bob inv] 0: Diamond x11");
        // Two clicks on slot 48 add the five diamonds to Alice only once, taking her from 1 to 6.
        has(server.run("Alice click 48", "Alice click 48", "Alice inv"), "[Alice inv] 0: Diamond x6");
        // After a first click on 49 and a pickup_all, Bob still has his dirt, so the replace has
        // not run yet.
        has(server.run("Bob give minecraft:dirt 3", "Alice click 49", "Alice click 49 pickup_all", "Bob inv"),
                "[Bob inv] 1: Dirt x3");
        // The next plain click on 49 replaces Bob's inventory: the dirt is gone and only the five
        // snapshot diamonds remain, not the eleven he held.
        List<String> replaced = server.run("Alice click 49", "Bob inv");
        has(replaced, "[Alice] Replaced the inventory of Bob with this snapshot.");
        has(replaced, "[Bob inv] 0: Diamond x5");
        lacks(replaced, "[Bob inv]", "Dirt");
    }

    @Test
    void deathIsListedWithCauseAndPlaceAndItsItemsRestored() {
        TestServer server = new TestServer(dir);
        // Dying empties Bob's inventory, while the death record keeps the stack.
        List<String> died = server.run("join Alice op", "join Bob", "Bob give minecraft:diamond 5",
                "Bob tp 10 70 -20", "Bob die lava", "Bob inv");
        lacks(died, "[Bob inv]");
        // The record keeps the cause given to die and the block position from the teleport.
        has(server.run("Alice /aap deaths Bob"), "0: ", "Cause: lava", "Place: minecraft:overworld 10 70 -20", "Items: 1");
        has(server.run("Alice click 0"), "0: Diamond x5", "give one to the player");
        has(server.run("Alice click 47", "Bob inv"), "[Bob inv] 0: Diamond x5");
        // Slot 51 goes back from the record to the death list.
        has(server.run("Alice click 51"), "[Alice menu] Death Log: Bob");
    }

    @Test
    void droppedStackIsListedAndGivenBack() {
        TestServer server = new TestServer(dir);
        // Tossing slot 0 leaves Bob's inventory empty.
        lacks(server.run("join Alice op", "join Bob", "Bob give minecraft:diamond 5", "Bob toss 0", "Bob inv"),
                "[Bob inv]");
        // The drop log shows where the stack was dropped, here 0 64 0, and its count.
        has(server.run("Alice /aap droplog Bob"), "0: Diamond x5", "Place: minecraft:overworld 0 64 0", "Count: 5");
        // The two clicks hand the stack back once, so Bob ends with exactly five.
        has(server.run("Alice click 0", "Alice click 0 pickup_all", "Bob inv"), "[Bob inv] 0: Diamond x5");
    }

    @Test
    void enderChestIsEditableOnlineAndReadOnlyFromPlayerdataOffline() {
        TestServer server = new TestServer(dir);
        List<String> live = server.run("join Alice op", "join Bob", "Bob ender minecraft:diamond 5",
                "Bob ender minecraft:dirt 2", "Alice /aap enderchest Bob");
        has(live, "[Alice menu] Ender chest: Bob");
        has(live, "0: Diamond x5");
        // Clicking slot 0 picks up the diamonds and slot 60 puts them in Alice's inventory, where
        // they show at index 6; the dirt stays in Bob's ender chest.
        List<String> taken = server.run("Alice click 0", "Alice click 60", "Alice inv", "Bob inv");
        has(taken, "[Alice inv] 6: Diamond x5");
        has(taken, "[Bob ender] 1: Dirt x2");
        lacks(taken, "[Bob ender]", "Diamond");

        server.run("Alice close", "quit Bob");
        // The offline view is checked only once Bob's playerdata file exists on disk.
        assertTrue(Files.exists(server.file("world/playerdata/" + id("Bob") + ".dat")));
        has(server.run("Alice /aap enderchest Bob"), "0: Dirt x2");
        // Offline, the same clicks move nothing: the dirt stays listed and Alice's inventory stays
        // empty.
        List<String> clicked = server.run("Alice click 0", "Alice click 60", "Alice inv");
        has(clicked, "  0: Dirt x2");
        lacks(clicked, "[Alice inv]", "Dirt");
    }

    @Test
    void teamBrowserListsFtbTeamsWithMembersAndClaims() throws Exception {
        TestServer server = new TestServer(dir);
        // Slot 8 of the panel opens the team browser; with no team files it shows a single
        // placeholder.
        has(server.run("join Alice op", "Alice /aap", "Alice click 8"), "22: No FTB Teams teams found.");

        String team = "11111111-2222-3333-4444-555555555555";
        // A minimal FTB Teams file: id, display name, type, member ranks and member names.
        write(server, "world/data/ftbteams/teams/" + team + ".json", "{\"id\":\"" + team
                + "\",\"display_name\":\"Builders\",\"type\":\"party\",\"ranks\":{\"" + id("Alice") + "\":\"owner\",\""
                + id("Bob") + "\":\"member\"},\"player_names\":{\"" + id("Alice") + "\":\"Alice\",\"" + id("Bob")
                + "\":\"Bob\"}}");
        // Three claimed chunks, the first force-loaded, so the browser should show 3 claimed and 1
        // force-loaded.
        write(server, "world/data/ftbchunks/claims.json", "{\"" + team + "\":{\"chunks\":[{\"x\":0,\"z\":0,"
                + "\"force_loaded\":true},{\"x\":1,\"z\":0},{\"x\":2,\"z\":0}]}}");
        server.restart();
        List<String> teams = server.run("join Alice op", "Alice /aap", "Alice click 8");
        has(teams, "[Alice menu] Teams");
        has(teams, "0: Builders", "Type: party", "Members (2):", "Alice (owner)", "Bob (member)",
                "Claimed chunks: 3", "Force-loaded chunks: 1");
    }

    @Test
    void detailMenuListsFtbEssentialsHomesAndLastSeen() throws Exception {
        TestServer server = new TestServer(dir);
        // An FTB Essentials SNBT file with one home and a last-seen position.
        write(server, "world/ftbessentials/playerdata/" + id("Bob") + ".snbt", """
                {
                	homes: {
                		base: {
                			dim: "minecraft:overworld"
                			x: 100.5d
                			y: 70.0d
                			z: -42.3d
                		}
                	}
                	last_seen: {
                		dim: "minecraft:the_end"
                		x: 1.0d
                		y: 60.0d
                		z: 2.0d
                	}
                }
                """);
        // Coordinates are floored to whole blocks: 100.5 shows as 100 and -42.3 as -43.
        has(server.run("join Alice op", "join Bob", "Alice /aap", "Alice click 10"), "15: FTB Essentials",
                "Homes (1):", "base: minecraft:overworld 100 70 -43", "Last seen at: minecraft:the_end 1 60 2");
    }
}
