/*
 * Runs moderation commands on a TestServer and checks the chat, kick and title lines they produce:
 * mute and unmute, timed and permanent bans with their refusals, announcements, one-time
 * next-login spawn points, staff chat, and taking items from an online player's inventory.
 */
package com.velvinex.aap;

import static com.velvinex.aap.TestServer.has;
import static com.velvinex.aap.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModerationTest {

    @TempDir
    Path dir;

    @Test
    void muteBlocksChatUntilUnmuted() {
        TestServer server = new TestServer(dir);
        server.run("join Alice op", "join Bob");
        // A timed mute blocks the message and tells Bob the time left and the default reason.
        List<String> out = server.run("Alice /aap mute Bob 10", "Bob chat hi");
        has(out, "[Alice] Muted Bob (10m).");
        has(out, "[Bob] You are muted (", "m", "Reason: Admin action");
        lacks(out, "<Bob> hi");
        // A mute with no length comes out as 10 minutes, and a second unmute is refused because
        // Bob is no longer muted.
        out = server.run("Alice /aap unmute Bob", "Bob chat again", "Alice /aap mute Bob", "Alice /aap unmute Bob",
                "Alice /aap unmute Bob");
        has(out, "[Alice] <Bob> again");
        has(out, "[Alice] Muted Bob (10m).");
        has(out, "[Alice !] Bob is not muted.");
    }

    @Test
    void banKicksRefusesAndUnbans() {
        TestServer server = new TestServer(dir);
        server.run("join Alice op", "join Bob", "join Carol", "quit Carol");
        // Carol is offline yet can still be banned by name, with the rest of the line as the
        // reason.
        List<String> out = server.run("Alice /aap ban Bob 1d griefing", "join Bob", "Alice /aap ban Carol Griefing a lot",
                "Alice /aap ban Alice x", "Alice /aap ban Bob again", "Alice /aap auditlog Bob");
        has(out, "[Bob kicked] You are banned from this server. / Reason: griefing / Expires: ");
        // A second kick line, with the removal date, is expected too, so Bob is kicked again when
        // he tries to rejoin.
        has(out, "[Bob kicked] You are banned", "Your ban will be removed on");
        has(out, "[Alice] Banned Carol (Permanent). Reason: Griefing a lot");
        has(out, "[Alice !] You cannot ban yourself.");
        has(out, "[Alice !] Bob is already banned.");
        // The audit entry keeps the length and reason of the first ban.
        has(out, "[Alice]  Alice · BAN -> Bob (1d | griefing)");
        out = server.run("Alice /aap unban Bob", "join Bob");
        has(out, "[Alice] Unbanned Bob.");
        has(out, "[Bob] Bob joined the game");
    }

    @Test
    void announceShowsTitleToEveryone() {
        TestServer server = new TestServer(dir);
        server.run("join Alice op", "join Bob", "join Carol");
        // Announce with no text is rejected by the command parser.
        List<String> out = server.run("Alice /aap announce Server restart soon", "Alice /aap announce");
        for (String name : List.of("Alice", "Bob", "Carol")) has(out, "[" + name + " title] Server restart soon");
        has(out, "[Alice] Announcement shown to 3 online players.");
        has(out, "[Alice !] Unknown or incomplete command");
    }

    @Test
    void nextSpawnAppliesOnceOnJoin() {
        TestServer server = new TestServer(dir);
        // Alice's position in the Nether becomes the spawn point set for Bob.
        server.run("join Alice op", "join Bob", "Alice tp 100 70 -50 minecraft:the_nether");
        List<String> out = server.run("Alice /aap setnextspawn Bob", "Alice /aap nextspawnlist", "quit Bob", "join Bob");
        has(out, "[Alice]  - Bob: minecraft:the_nether 100/70/-50");
        ServerPlayer bob = server.player("Bob");
        // Only the dimension, X and Z are compared.
        assertEquals("minecraft:the_nether 100.0 -50.0", bob.serverLevel().dimension().location() + " " + bob.getX() + " " + bob.getZ());
        server.run("quit Bob", "join Bob");
        // On the second rejoin the point has been used up, so Bob is back at his usual X of 0.5.
        assertEquals(0.5, server.player("Bob").getX());
        // Clearing removes a set point, after which the list reports none.
        out = server.run("Alice /aap setnextspawn Bob", "Alice /aap clearnextspawn Bob", "Alice /aap nextspawnlist");
        has(out, "[Alice] Cleared the next-login spawn point of Bob.");
        has(out, "[Alice] No next-login spawn points are set.");
    }

    @Test
    void staffChatReachesOnlyStaff() {
        TestServer server = new TestServer(dir);
        server.run("join Alice op", "join Bob", "join Dave op");
        // The first staffchat turns it on, so Alice's plain chat reaches the ops only.
        List<String> out = server.run("Alice /aap staffchat", "Alice chat hello");
        has(out, "[Dave] [Staff] Alice: hello");
        lacks(out, "[Bob]", "hello");
        // The second staffchat turns it off again, so chat is public.
        out = server.run("Alice /aap staffchat", "Alice chat public", "Alice /aap staff");
        has(out, "[Bob] <Alice> public");
        has(out, "[Alice] Staff online (2):");
        has(out, "[Alice]  - Dave");
    }

    @Test
    void invseeTakesItemsFromAnOnlinePlayer() {
        TestServer server = new TestServer(dir);
        server.run("join Alice op", "join Bob", "Bob give minecraft:diamond 5", "Bob give minecraft:stone 3");
        // Far away and in another dimension, the whole inventory stays open, off-hand (40) included.
        List<String> out = server.run("Alice /aap invsee Bob", "Bob tp 500 64 0 minecraft:the_nether", "tick",
                "Alice click 1", "Alice click 40", "Alice click 0", "Bob inv");
        has(out, "[Alice menu] Inventory: Bob");
        has(out, "  0: Diamond x5");
        lacks(out, "[Alice menu] (none)");
        lacks(out, "[Bob inv]", "Diamond");
        // Slot 40 is the off-hand: the stone picked up from slot 1 is placed there, and the
        // diamonds from slot 0 are taken.
        has(out, "[Bob inv] 40: Stone x3");
        // After Bob quits, Alice's menu line turns to (none) and a new invsee is refused.
        out = server.run("quit Bob", "tick", "Alice /aap invsee Bob");
        has(out, "[Alice menu] (none)");
        has(out, "[Alice !] That player is not online.");
    }
}
