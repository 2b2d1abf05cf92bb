/*
 * Checks warnings and jail through console lines on a server in a temporary folder, editing the
 * saved JSON under world/aap between steps to fake old timestamps. Warnings are given, listed,
 * deleted and cleared both by command and through the panel menu. Their expiry is checked while
 * the server runs and again after a restart. The jail tests cover the jail location, timed and
 * permanent sentences, the radius pull-back, release on expiry, offline jailing applied on join,
 * and the baton's permission checks. Carol joins and quits early in two tests so that commands can
 * target a known offline player.
 */
package com.velvinex.aap;

import static com.velvinex.aap.TestServer.has;
import static com.velvinex.aap.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarnJailTest {

    @TempDir
    Path dir;

    /**
     * Rewrites a saved file in place with a regex replace, so $1 in the replacement refers to a
     * group; each caller follows it with /aap reload or a restart so the edited file is read.
     */
    private void rewrite(TestServer server, String file, String from, String to) throws Exception {
        Path path = server.file("world/aap/" + file);
        Files.writeString(path, Files.readString(path).replaceAll(from, to));
    }

    /**
     * Compares all three coordinates at once as exact doubles, so a player at 100.5 would not
     * match 100.
     */
    private void assertAt(TestServer server, String name, double x, double y, double z) {
        var p = server.player(name);
        assertEquals(List.of(x, y, z), List.of(p.getX(), p.getY(), p.getZ()));
    }

    @Test
    void warningsByCommandMenuAndExpiry() throws Exception {
        TestServer server = new TestServer(dir);
        // Carol joins and quits, so she is known while offline for warnoffline; Nobody never joins
        // and is refused.
        server.run("join Alice op", "join Carol", "quit Carol", "join Bob");

        List<String> warn = server.run("/aap warn Bob spamming", "/aap warnoffline Carol griefing",
                "/aap warnlist Bob", "Bob /aap checkwarn");
        has(warn, "[Bob title] Warning");
        has(warn, "[Bob] You have been warned by Server.");
        // Console actions are credited to Server; the console list shows who gave each warning,
        // while the player's own list shows the date instead.
        has(warn, "[console]  #1 Reason: spamming — By: Server");
        has(warn, "[Bob]  #1 Reason: spamming — Date: ");
        has(server.run("/aap warnlist Carol"), "[console]  #1 Reason: griefing — By: Server");

        // Order matters here: deleting #2 fails while Bob has one warning, and deleting #1 empties
        // his list, so clearing him reports no warnings, while Carol's one warning is cleared.
        List<String> refused = server.run("/aap warnoffline Nobody x", "/aap delwarn Bob 2",
                "/aap delwarn Bob 1", "/aap clearwarns Bob", "/aap clearwarns Carol", "/aap warnlist Carol");
        has(refused, "[console !] Player not found.");
        has(refused, "[console !] There is no warning with that number.");
        has(refused, "[console] Deleted warning #1 of Bob.");
        has(refused, "[console !] That player has no warnings.");
        has(refused, "[console] Cleared the warnings of Carol (1 removed).");

        // From the player-detail menu: the next chat line is the reason; "cancel" cancels.
        List<String> menu = server.run("Alice /aap", "Alice click 10", "Alice click 28",
                "Alice chat reason text", "Alice click 28", "Alice chat cancel");
        has(menu, "[Alice] Type the reason for the warning in chat.");
        has(menu, "[Bob subtitle] Please follow the server rules");
        has(menu, "[Alice] Cancelled.");
        // The typed reason is taken as input and never broadcast as Alice's chat; the second
        // prompt is cancelled, so Bob ends with one warning, reason text.
        lacks(menu, "<Alice>");
        // Slot 30 opens Bob's warning list, where "second" is #2 in slot 1; the first click only
        // asks for confirmation and the second deletes it.
        List<String> list = server.run("/aap warn Bob second", "Alice /aap", "Alice click 10", "Alice click 30",
                "Alice click 1", "Alice click 1", "/aap warnlist Bob");
        has(list, "  1: Warning #2 x1 | By: Server | Reason: second");
        has(list, "[Alice] Click again to confirm.");
        has(list, "[Alice] Deleted warning #2 of Bob.");
        has(list, "[console] Warnings of Bob (1):");

        // An expired warning is not listed, and is gone after the next start.
        server.run("/aap warn Bob expired");
        // In "$11000", Java reads $1 as the group because the pattern has only one, followed by
        // the literal 1000, so the timestamp becomes 1000 ms after the epoch and the warning is
        // long expired.
        rewrite(server, "warns.json", "(expired\",\\s*\"by\": \"Server\",\\s*\"timestamp\": )\\d+", "$11000");
        List<String> expired = server.run("/aap reload", "Bob /aap checkwarn");
        has(expired, "[Bob] Your active warnings (1):");
        lacks(expired, "expired");
        // One that expires while the server runs is marked so in the menu.
        server.run("/aap warn Bob soon");
        // The timestamp is set to 30 days of 86,400,000 ms before now, plus 1,500 ms, so under the
        // 30-day lifetime this implies it stays active for about 1.5 s more.
        rewrite(server, "warns.json", "(soon\",\\s*\"by\": \"Server\",\\s*\"timestamp\": )\\d+",
                "$1" + (System.currentTimeMillis() - 30 * 86_400_000L + 1500));
        server.run("/aap reload");
        // Sleeping 1.6 s passes that point while the server runs, so the menu still lists the
        // warning but marks it Expired.
        Thread.sleep(1600);
        has(server.run("Alice /aap", "Alice click 10", "Alice click 30"), "Reason: soon", "| Expired |");
        server.restart();
        // After the restart, the warning with reason "expired" is gone from the file itself, and
        // Bob's join lists only reason text.
        assertFalse(Files.readString(server.file("world/aap/warns.json")).contains("expired"));
        List<String> join = server.run("join Bob");
        has(join, "[Bob] Your active warnings (1):");
        has(join, "[Bob]  #1 Reason: reason text — Date: ");
    }

    @Test
    void jailHoldsAndReleasesPlayers() throws Exception {
        TestServer server = new TestServer(dir);
        server.run("join Alice op", "join Carol", "quit Carol", "join Bob", "Bob tp 5 64 5");
        // Jailing before /aap setjail is refused.
        has(server.run("/aap jail Bob"), "[console !] No jail location is set. Use /aap setjail first.");

        // The jail location is taken from Alice's position, 100 70 100.
        server.run("Alice tp 100 70 100", "Alice /aap setjail");
        // With no reason given, the reason is Admin action; Bob's message shows the 5m of the
        // first command.
        List<String> jail = server.run("/aap jail Bob 5", "/aap jail Bob 10", "/aap jaillist");
        has(jail, "[Bob] You have been jailed for 5m. Reason: Admin action");
        has(jail, "[console]  - Bob: ", "m", "(Admin action)");
        assertAt(server, "Bob", 100, 70, 100);

        // While jailed, /aap checkwarn still runs but /tp is refused.
        List<String> blocked = server.run("Bob /aap checkwarn", "Bob /tp 0 64 0");
        has(blocked, "[Bob] No warnings.");
        has(blocked, "[Bob] You cannot use that command while jailed.");

        // With a radius of 10, standing at X 130 is 30 blocks out, so the following ticks bring
        // Bob back to the jail spot.
        has(server.run("/aap jailradius 10", "Bob tp 130 70 100", "tick 20"),
                "[Bob] You strayed too far from the jail and were brought back.");
        assertAt(server, "Bob", 100, 70, 100);

        // Forcing expiresAt to 1000 ms after the epoch ends the sentence; after reload, a tick
        // releases Bob to 5 64 5, where he stood before he was jailed.
        rewrite(server, "jail.json", "\"expiresAt\": \\d+", "\"expiresAt\": 1000");
        has(server.run("/aap reload", "tick 20"), "[Bob] You have been released from jail.");
        assertAt(server, "Bob", 5, 64, 5);

        // Carol is offline when she is jailed permanently, and the jail is applied when she joins.
        has(server.run("/aap jail Carol permanent", "join Carol"),
                "[Carol] You have been jailed permanently. Reason: Admin action");
        assertAt(server, "Carol", 100, 70, 100);
        List<String> unjail = server.run("/aap unjail Carol", "/aap unjail Bob");
        assertAt(server, "Carol", 0.5, 64, 0.5);
        has(unjail, "[console] Released Carol from jail.");
        // Bob was already released by expiry, so unjailing him is refused.
        has(unjail, "[console !] Bob is not jailed.");
    }

    @Test
    void jailBatonJailsOnlyPlayersWithoutThePermission() {
        TestServer server = new TestServer(dir);
        // Alice and Dave are operators, and the console also gives Bob a baton, so the checks can
        // tell holding a baton apart from having the permission.
        server.run("join Alice op", "join Dave op", "join Bob", "join Carol",
                "Alice tp 100 70 100", "Alice /aap setjail", "Alice /aap givebaton", "/aap givebaton Bob");
        // The first three hits each test one refusal in turn (hitting oneself, hitting staff, and
        // a baton without the permission); only Alice hitting Bob jails, for 30 minutes with the
        // baton's own reason.
        List<String> hits = server.run("Alice hit Alice", "Alice hit Dave", "Bob hit Carol", "Alice hit Bob");
        has(hits, "[Alice] You cannot jail yourself.");
        has(hits, "[Alice] You cannot jail a staff member.");
        has(hits, "[Bob] You do not have permission to use the Jail Baton.");
        lacks(hits, "[Carol] You have been jailed");
        has(hits, "[Bob] You have been jailed for 30m. Reason: Jailed by a staff member");
        assertAt(server, "Bob", 100, 70, 100);
    }
}
