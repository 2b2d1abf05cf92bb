package com.velvinex.aap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** Runs the stand-in server with the mod in a folder, as the README's start command does. */
public final class TestServer {

    /**
     * Shared by all tests; StopAfterEach stops and empties it after each test.
     */
    private static final List<TestServer> RUNNING = new ArrayList<>();

    private final Path dir;
    private final String client;
    private final String[] mods;
    /**
     * Collects every line of every start, restarts included; run reads only its own slice.
     */
    private final List<String> output = new ArrayList<>();
    private Main host;

    public TestServer(Path dir) {
        this(dir, null);
    }

    /** Starts it with {@code mods} listed as loaded, as the start option --mod does. */
    public TestServer(Path dir, String client, String... mods) {
        this.dir = dir;
        this.client = client;
        this.mods = mods;
        this.host = Main.start(dir, client, output::add, mods);
        RUNNING.add(this);
    }

    /** Stops every server a test started before its folder is removed (registered in META-INF/services). */
    public static final class StopAfterEach implements AfterEachCallback {
        @Override
        public void afterEach(ExtensionContext context) {
            // host is the latest start, so a restarted server is stopped once, not twice.
            RUNNING.forEach(server -> server.host.run("stop"));
            RUNNING.clear();
        }
    }

    /** Runs console lines and returns what they printed. */
    public List<String> run(String... lines) {
        // Lines printed before this call are skipped, so earlier output never satisfies has or
        // lacks.
        int from = output.size();
        Arrays.stream(lines).forEach(host::run);
        // Copied because a subList view becomes unusable once later runs add to output.
        return new ArrayList<>(output.subList(from, output.size()));
    }

    /** Stops the server and starts a fresh one on the same folder. */
    public void restart() {
        host.run("stop");
        // Same folder, so the data saved under world/aap is read again on start.
        host = Main.start(dir, client, output::add, mods);
    }

    public ServerPlayer player(String name) {
        return host.server().getPlayerList().getPlayerByName(name);
    }

    public Path file(String relative) {
        return dir.resolve(relative);
    }

    /** A player's offline-mode UUID, as the stand-in gives it. */
    public static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    /** Asserts that one of the lines contains every fragment. */
    public static String has(List<String> lines, String... fragments) {
        for (String line : lines) {
            // The first matching line is returned so callers can parse values out of it.
            if (Arrays.stream(fragments).allMatch(line::contains)) return line;
        }
        assertTrue(false, "no line with " + Arrays.toString(fragments) + " in:\n" + String.join("\n", lines));
        // Not reached, as assertTrue(false) throws; the return only lets the method compile.
        return null;
    }

    /** Asserts that no line contains every fragment. */
    public static void lacks(List<String> lines, String... fragments) {
        for (String line : lines) {
            // A line fails only if it holds every fragment; holding some of them is allowed.
            assertTrue(!Arrays.stream(fragments).allMatch(line::contains), "unexpected line: " + line);
        }
    }
}
