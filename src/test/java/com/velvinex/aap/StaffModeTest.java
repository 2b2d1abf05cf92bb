/*
 * Drives a server in a temporary folder through console lines and checks the printed output for
 * the staff tools: vanish, freeze, stop, X-ray traps and game-mode changes. Each test builds its
 * own TestServer. Its run returns only the lines printed by the given commands, so has and lacks
 * look at just that step's output. Output lines start with the receiving player in brackets, with
 * tags such as tab, effect or title for those channels. A join with op makes an operator and a
 * plain join makes an ordinary player, and the checks rely on that split. Where a test calls
 * restart, it checks that vanish and freeze survive a fresh start on the same folder and come back
 * when the player rejoins.
 */
package com.velvinex.aap;

import static com.velvinex.aap.RecoveryLogTest.config;
import static com.velvinex.aap.TestServer.has;
import static com.velvinex.aap.TestServer.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaffModeTest {

    @TempDir
    Path dir;

    @Test
    void vanishHidesFromPlayersButNotStaffAndHoldsAcrossRestart() {
        TestServer server = new TestServer(dir);
        // Alice and Carol join as operators and Bob as an ordinary player, so the vanish checks
        // can tell what staff see from what players see.
        server.run("join Alice op", "join Bob", "join Carol op");
        List<String> on = server.run("Alice /aap vanish");
        has(on, "[Alice effect] +invisibility");
        has(on, "[Bob tab] -Alice");
        has(on, "[Bob] Alice left the game");
        // Carol is an operator, so she keeps Alice in her tab list and gets no fake leave message.
        lacks(on, "[Carol tab] -Alice");
        lacks(on, "[Carol] Alice left the game");
        // Dave joins after the vanish, so this checks that hiding is applied to newcomers on join,
        // not only to those online when the command ran.
        has(server.run("join Dave"), "[Dave tab] -Alice");

        // A second /aap vanish turns it off: the effect goes, and a player who could not see Alice
        // gets her back with a fake join message.
        List<String> off = server.run("Alice /aap vanish");
        has(off, "[Alice effect] -invisibility");
        has(off, "[Dave tab] +Alice");
        has(off, "[Dave] Alice joined the game");

        // Vanish is turned on again just before the restart, so the state that must survive is
        // vanished.
        server.run("Alice /aap vanish");
        server.restart();
        // Bob joins before Alice, so hiding her on her own join shows up as a tab line for Bob in
        // this output.
        List<String> back = server.run("join Bob", "join Alice op");
        has(back, "[Alice effect] +invisibility");
        has(back, "[Bob tab] -Alice");
        has(back, "[Alice] You are still vanished.");
    }

    @Test
    void frozenPlayerIsPinnedBackAlsoAfterRestartUntilUnfrozen() {
        TestServer server = new TestServer(dir);
        server.run("join Alice op", "join Bob");
        has(server.run("Alice /aap freeze Bob"), "[Bob] You have been frozen by staff.");
        // The X stays 0.5 rather than the teleport's 10, so the tick pulled the frozen player
        // back.
        server.run("Bob tp 10 64 10", "tick");
        assertEquals(0.5, server.player("Bob").getX());

        server.restart();
        // Bob is told again that he is frozen when both rejoin, so the freeze was kept across the
        // restart and reapplied on join.
        has(server.run("join Alice op", "join Bob"), "[Bob] You have been frozen by staff.");
        server.run("Bob tp 10 64 10", "tick");
        assertEquals(0.5, server.player("Bob").getX());
        has(server.run("Alice /aap unfreeze Bob"), "[Bob] You have been unfrozen.");
        server.run("Bob tp 10 64 10", "tick");
        // After unfreeze, the same teleport and tick leave Bob at X 10.
        assertEquals(10, server.player("Bob").getX());
    }

    @Test
    void stopFreezesMutesAndRemindsUntilReleased() throws IOException {
        TestServer server = new TestServer(dir);
        server.run("join Alice op", "join Bob");
        // Bob's chat runs in the same batch, so the output also shows the mute.
        List<String> stop = server.run("Alice /aap stop Bob", "Bob chat hi");
        has(stop, "[Bob title] STOP");
        has(stop, "[Bob] You have been stopped by staff");
        has(stop, "[Bob] You have been frozen by staff.");
        // Alice, who ran the command, is told that no invite is set, since none has been
        // configured yet.
        has(stop, "[Alice] No Discord invite is configured");
        has(stop, "[Bob] You are muted");
        // The muted line is not broadcast in the usual <name> form.
        lacks(stop, "<Bob> hi");

        // The invite value is passed with its quotes, as a JSON string, while the reminder
        // interval is a bare number of seconds.
        config(server, "stopDiscordInvite", "\"https://discord.gg/aap\"", "stopReminderSeconds", "5");
        // 100 ticks are five seconds at Minecraft's 20 ticks a second, which reaches the interval
        // just set; the reminder repeats the title and now carries the invite.
        List<String> reminder = server.run("tick 100");
        has(reminder, "[Bob title] STOP");
        has(reminder, "[Bob] Join our Discord to talk to the staff: https://discord.gg/aap");

        // After release, Bob's chat reaches Alice, no STOP title comes in the next 100 ticks, and
        // his teleport sticks, so the freeze, mute and reminder that stop began all end together.
        List<String> release = server.run("Alice /aap release Bob", "Bob chat hello", "Bob tp 10 64 10", "tick 100");
        has(release, "[Bob title] Released");
        has(release, "[Alice] <Bob> hello");
        lacks(release, "[Bob title] STOP");
        assertEquals(10, server.player("Bob").getX());
    }

    @Test
    void trapSpringsOnItsOreAlertsNearItAndClearRestoresTheStone() {
        TestServer server = new TestServer(dir);
        server.run("join Alice op", "join Bob");
        has(server.run("Alice /aap trap Bob"), "[Alice] Placed an X-ray trap for Bob.");
        // The first line marked [armed] is cut to the three tokens after "overworld ": a line like
        // "#1 overworld 12 40 -7 [armed]" splits into 12, 40 and -7.
        String[] pos = has(server.run("Alice /aap trap list"), "[armed]")
                .replaceAll(".*overworld (\\S+ \\S+ \\S+) .*", "$1").split(" ");
        String at = String.join(" ", pos);
        // With no ore named, the bait placed is diamond ore.
        has(server.run("Bob block " + at), "minecraft:diamond_ore");
        // Breaking the block one above the bait, at y + 1, is near it but not on it, which should
        // log TRAP_NEAR without springing the trap.
        server.run("Bob break " + pos[0] + " " + (Integer.parseInt(pos[1]) + 1) + " " + pos[2]);
        // Breaking the bait itself springs the trap and alerts the operator Alice.
        has(server.run("Bob break " + at), "[Alice] [X-ray trap] Bob broke the bait block at " + at);
        has(server.run("Alice /aap trap list"), at, "[sprung by Bob");
        // The watch log keeps both events for Bob: the near entry gives the 1.0-block distance and
        // the bait's coordinates, and the audit log records the hit against Bob.
        List<String> watch = server.run("Alice /aap watchlog Bob");
        has(watch, "Bob · TRAP_HIT");
        has(watch, "Bob · TRAP_NEAR · broke a block 1.0 blocks from their trap at " + at);
        has(server.run("Alice /aap auditlog Bob"), "Bob · TRAP_HIT -> Bob");

        // Naming an ore places that block instead; the diamond trap is already sprung, so the only
        // [armed] line in the next list is this gold one.
        has(server.run("Alice /aap trap Bob minecraft:gold_ore"), "[Alice] Placed an X-ray trap for Bob.");
        String gold = has(server.run("Alice /aap trap list"), "[armed]").replaceAll(".*overworld (\\S+ \\S+ \\S+) .*", "$1");
        has(server.run("Bob block " + gold), "minecraft:gold_ore");
        // Two traps were placed, but clearing from the console reports one removed, and it puts
        // stone back where the gold bait was.
        has(server.run("/aap trap clear"), "Traps removed: 1");
        has(server.run("Bob block " + gold), "minecraft:stone");
    }

    @Test
    void gameModeCommandsAndMenuAreAuditedAndNeedTheModeNode() {
        TestServer server = new TestServer(dir);
        // The perm line runs before Carol joins, so she is an operator who still lacks the node
        // for Creative.
        server.run("perm Carol aap.gamemode.creative false", "join Alice op", "join Bob", "join Carol op");
        // With no target name, the command acts on the sender, Alice.
        has(server.run("Alice /aap gamemode creative"), "[Alice] Set the game mode of Alice to Creative.");
        has(server.run("Alice /aap gamemode survival Bob"), "[Alice] Set the game mode of Bob to Survival.");
        List<String> audit = server.run("Alice /aap auditlog");
        has(audit, "Alice · GAMEMODE -> Alice (creative)");
        has(audit, "Alice · GAMEMODE -> Bob (survival)");

        // Fragments given together must appear on one line, so this checks that Survival, set on
        // Bob above, is the entry marked as current.
        has(server.run("Alice /aap", "Alice click 10", "Alice click 32"), "10: Survival", "Current game mode");
        // Clicking slot 14 applies Adventure to Bob, and the menu then redraws with Adventure
        // marked as current; the change is also audited.
        List<String> applied = server.run("Alice click 14");
        has(applied, "[Alice] Set the game mode of Bob to Adventure.");
        has(applied, "14: Adventure", "Current game mode");
        has(server.run("Alice /aap auditlog Bob"), "Alice · GAMEMODE -> Bob (adventure)");

        // Carol's command is refused; output lines tagged "[Carol !]" carry the error.
        has(server.run("Carol /aap gamemode creative"), "[Carol !]");
        // In the menu, the Creative entry in slot 12 shows the refusal text, and clicking it sets
        // nothing.
        has(server.run("Carol /aap", "Carol click 10", "Carol click 32"), "12: Creative", "You may not set this game mode");
        lacks(server.run("Carol click 12"), "Set the game mode");
    }
}
