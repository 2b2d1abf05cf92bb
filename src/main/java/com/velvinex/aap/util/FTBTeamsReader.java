/*
 * Reads team records from the world's team data folder, turning each .json or .snbt file into an
 * immutable Team with its members, and serves them from a singleton cache. Every public getter
 * goes through ensureFresh. ensureFresh rescans under a lock at most once per 30-second window and
 * publishes results through volatile fields, so readers skip the lock while the cache is fresh.
 * Parsing tries strict JSON first, then a rewritten SNBT-like text. Ids, names, types and ranks
 * are read from several alternative keys. A failure yields no team, or an empty unavailable cache,
 * rather than an exception.
 */
package com.velvinex.aap.util;

import com.velvinex.aap.AAPMod;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Optional integration with FTB Teams.
 *
 * <p>This reader scans the on-disk team data directly:
 *
 * <pre>
 * &lt;world&gt;/data/ftbteams/teams/&lt;uuid&gt;.json
 * &lt;world&gt;/data/ftbteams/teams/&lt;uuid&gt;.snbt
 * </pre>
 *
 * Everything is defensive: if the directory is missing, empty, or a file can't be parsed, the
 * mod keeps working with no FTB section.
 *
 * <p>We try a few well-known field keys and always degrade to "not available" rather than
 * throwing. Scan results are cached for {@link #CACHE_TTL_MS}.
 */
public final class FTBTeamsReader {

    private static final FTBTeamsReader INSTANCE = new FTBTeamsReader();
    /**
     * Refresh window in milliseconds: a call within 30,000 ms of the last scan reuses the cached
     * collections.
     */
    private static final long CACHE_TTL_MS = 30_000L;

    /**
     * Serialises scans and cache invalidation; the getters themselves only take it when the window
     * has expired.
     */
    private final Object lock = new Object();
    /**
     * Each cache field is replaced by a new reference on every scan and never mutated in place, so
     * a reader holds an unmodifiable snapshot.
     */
    private volatile List<Team> cached = Collections.emptyList();
    private volatile Map<UUID, Team> cachedById = Collections.emptyMap();
    private volatile boolean available = false;
    /**
     * Starting at zero makes the first call scan, because the current time minus zero far exceeds
     * the window.
     */
    private volatile long lastScan = 0L;

    private FTBTeamsReader() {}

    public static FTBTeamsReader getInstance() {
        return INSTANCE;
    }

    /**
     * True whenever a team directory was found and listed, even if it held no parsable team files.
     */
    public boolean isAvailable() {
        ensureFresh();
        return available;
    }

    public List<Team> getTeams() {
        ensureFresh();
        return cached;
    }

    /**
     * A null id returns before any scan is triggered.
     */
    public Team getTeam(UUID id) {
        if (id == null) return null;
        ensureFresh();
        return cachedById.get(id);
    }

    /** Invalidate the cache and rescan immediately. */
    public void reload() {
        synchronized (lock) {
            // Taken under the lock so it waits for a running scan; otherwise that scan's finally
            // block would overwrite the reset and the rescan would be skipped.
            lastScan = 0L;
        }
        ensureFresh();
    }

    private void ensureFresh() {
        long now = System.currentTimeMillis();
        // Lock-free fast path; e.g. with lastScan 10,000 and now 35,000, the gap of 25,000 is
        // under 30,000, so the cache is reused.
        if (now - lastScan < CACHE_TTL_MS) return;
        synchronized (lock) {
            // Re-checked inside the lock so threads queued behind a scan return without scanning
            // again.
            if (System.currentTimeMillis() - lastScan < CACHE_TTL_MS) return;
            try {
                // Catching Throwable means even errors leave an empty, unavailable cache instead
                // of propagating to callers.
                scan();
            } catch (Throwable t) {
                AAPMod.LOGGER.debug("FTB Teams scan failed, treating as unavailable", t);
                cached = Collections.emptyList();
                cachedById = Collections.emptyMap();
                available = false;
            } finally {
                // Stamped in finally so a failing scan also waits out the window instead of
                // retrying on every call.
                lastScan = System.currentTimeMillis();
            }
        }
    }

    private void scan() {
        Path dir = locateTeamsDir();
        if (dir == null) {
            cached = Collections.emptyList();
            cachedById = Collections.emptyMap();
            available = false;
            return;
        }

        List<Team> teams = new ArrayList<>();
        // Files.list holds an open directory handle, so try-with-resources closes it; paths are
        // collected with toList before any file is parsed.
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> teamFiles = files
                    .filter(Files::isRegularFile)
                    .filter(FTBTeamsReader::looksLikeTeamFile)
                    .toList();
            for (Path file : teamFiles) {
                Team team = parseTeamFile(file);
                if (team != null) teams.add(team);
            }
        } catch (Exception e) {
            // Teams collected before the exception are kept and still published below.
            AAPMod.LOGGER.debug("Failed to list FTB teams dir {}", dir, e);
        }

        Map<UUID, Team> byId = new HashMap<>();
        for (Team t : teams) {
            // If two files share an id, the later one in listing order wins in the map while the
            // list keeps both.
            if (t.id() != null) byId.put(t.id(), t);
        }

        cached = Collections.unmodifiableList(teams);
        cachedById = Collections.unmodifiableMap(byId);
        // Set even when zero teams were parsed, as long as the directory existed.
        available = true;
    }

    /** Tries the canonical location plus a couple of fallbacks; returns null if none exist. */
    private static Path locateTeamsDir() {
        Path world = AAPPaths.worldRoot();
        if (world == null) return null;
        Path[] candidates = {
                world.resolve("data").resolve("ftbteams").resolve("teams"),
                world.resolve("data").resolve("ftbteams"),
                world.resolve("ftbteams").resolve("teams"),
                world.resolve("ftbteams"),
        };
        // Candidates are tried in order and the first existing directory wins, so the
        // data/ftbteams/teams path takes precedence.
        for (Path c : candidates) {
            try {
                if (Files.isDirectory(c)) return c;
            } catch (Exception ignored) {}
        }
        return null;
    }

    private static boolean looksLikeTeamFile(Path p) {
        // Lower-cased with Locale.ROOT so "TEAM.JSON" matches regardless of the default locale.
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        return n.endsWith(".json") || n.endsWith(".snbt");
    }

    private static Team parseTeamFile(Path file) {
        JsonObject root = readJsonLenient(file);
        if (root == null) return null;

        UUID id = parseUuid(firstString(root, "id", "uuid", "team_id"));
        if (id == null) {
            // Falls back to the file name; a 32-character undashed name is accepted because
            // parseUuid inserts the dashes.
            id = parseUuid(stripExtension(file.getFileName().toString()));
        }
        if (id == null) return null;

        String name = stripFormatting(firstString(root, "display_name", "name", "displayName"));
        if (name == null || name.isBlank()) {
            // With no usable name, the first 8 characters of the dashed UUID become the display
            // name.
            name = id.toString().substring(0, 8);
        }
        TeamType type = parseType(firstString(root, "type"));

        List<Member> members = parseMembers(root);
        return new Team(id, name, type, members);
    }

    private static List<Member> parseMembers(JsonObject root) {
        List<Member> members = new ArrayList<>();

        // "ranks": { "<uuid>": "OWNER" } style
        Map<UUID, String> ranks = new HashMap<>();
        JsonObject ranksObj = childObject(root, "ranks");
        // An object under "members" is used only when "ranks" is absent; if "members" is an array,
        // childObject returns null and it is handled below.
        if (ranksObj == null) ranksObj = childObject(root, "members");
        if (ranksObj != null) {
            for (Map.Entry<String, JsonElement> e : ranksObj.entrySet()) {
                UUID mid = parseUuid(e.getKey());
                if (mid == null) continue;
                // A non-primitive rank value is stored as null and later becomes "MEMBER".
                ranks.put(mid, asPlainString(e.getValue()));
            }
        }

        // "player_names": { "<uuid>": "Name" }
        Map<UUID, String> names = new HashMap<>();
        JsonObject namesObj = childObject(root, "player_names");
        if (namesObj == null) namesObj = childObject(root, "members_names");
        if (namesObj != null) {
            for (Map.Entry<String, JsonElement> e : namesObj.entrySet()) {
                UUID mid = parseUuid(e.getKey());
                if (mid == null) continue;
                names.put(mid, asPlainString(e.getValue()));
            }
        }

        // Explicit members array: [{ "id": uuid, "name": ..., "rank": ... }] or plain UUID strings
        JsonArray membersArr = childArray(root, "members");
        // Object entries become Members immediately with their own name and rank, ignoring the
        // names map.
        if (membersArr != null) {
            for (JsonElement el : membersArr) {
                if (el.isJsonObject()) {
                    JsonObject m = el.getAsJsonObject();
                    UUID mid = parseUuid(firstString(m, "id", "uuid"));
                    if (mid == null) continue;
                    String mname = firstString(m, "name", "display_name");
                    String rank = firstString(m, "rank", "type");
                    members.add(new Member(mid,
                            mname == null ? mid.toString().substring(0, 8) : mname,
                            rank == null ? "MEMBER" : rank));
                } else if (el.isJsonPrimitive()) {
                    UUID mid = parseUuid(el.getAsString());
                    // putIfAbsent lets a rank already read from the ranks object win over the bare
                    // "MEMBER" default.
                    if (mid != null) ranks.putIfAbsent(mid, "MEMBER");
                }
            }
        }

        // Combine the ranks map with the name map
        for (Map.Entry<UUID, String> e : ranks.entrySet()) {
            UUID mid = e.getKey();
            // Names come from the player_names map, else the 8-character UUID prefix.
            String mname = names.getOrDefault(mid, mid.toString().substring(0, 8));
            String rank = e.getValue();
            // Null or blank ranks normalise to "MEMBER".
            if (rank == null || rank.isBlank()) rank = "MEMBER";
            members.add(new Member(mid, mname, rank));
        }

        return Collections.unmodifiableList(members);
    }

    private static TeamType parseType(String raw) {
        if (raw == null) return TeamType.OTHER;
        // Trimmed and upper-cased, so " party " maps to PARTY; anything unrecognised is OTHER.
        return switch (raw.trim().toUpperCase(Locale.ROOT)) {
            case "PARTY" -> TeamType.PARTY;
            case "SERVER" -> TeamType.SERVER;
            case "PLAYER" -> TeamType.PLAYER;
            default -> TeamType.OTHER;
        };
    }

    // ---------- lenient JSON / SNBT-as-JSON reading helpers ----------

    /**
     * Reads a file and returns it as a JsonObject. Tries strict JSON first, then a loose pass that
     * converts common SNBT typed-number suffixes and quotes into something Gson can parse. Returns
     * null on anything it can't make sense of.
     */
    private static JsonObject readJsonLenient(Path file) {
        String text;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = r.read(buf)) >= 0) sb.append(buf, 0, n);
            text = sb.toString();
        } catch (Exception e) {
            return null;
        }

        // Strict parsing comes first so valid JSON is never altered by the rewrite.
        JsonObject obj = tryParse(text);
        if (obj != null) return obj;

        // Loose pass: strip SNBT byte/short/long/float/double suffixes on numbers and normalise
        // single-quoted strings to double quotes. This is best-effort only.
        return tryParse(snbtToJsonish(text));
    }

    /**
     * Converts a small subset of SNBT that is also valid-ish JSON: strips {@code 1b/2s/3l/1.5f/2d}
     * numeric suffixes and replaces single-quoted strings with double-quoted ones. Not a full SNBT
     * parser; a single character pass.
     */
    private static String snbtToJsonish(String in) {
        if (in == null) return null;
        StringBuilder out = new StringBuilder(in.length());
        boolean inString = false;
        char quote = '"';
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            // Inside a string, only the matching quote closes it; an embedded double quote is
            // escaped and a backslash copies the next char verbatim, e.g. 'it"s' becomes "it\"s".
            if (inString) {
                if (c == quote) {
                    out.append('"');
                    inString = false;
                    continue;
                }
                if (c == '"') out.append('\\');
                out.append(c);
                if (c == '\\' && i + 1 < in.length()) {
                    out.append(in.charAt(++i));
                }
                continue;
            }
            // Either quote style opens a string, and it is always emitted as a double quote.
            if (c == '"' || c == '\'') {
                inString = true;
                quote = c;
                out.append('"');
                continue;
            }
            // numeric suffix: digit followed by b/s/l/f/d then ',', '}', ']' or end of input
            if ((c == 'b' || c == 'B' || c == 's' || c == 'S' || c == 'l' || c == 'L'
                    || c == 'f' || c == 'F' || c == 'd' || c == 'D')
                    && out.length() > 0 && Character.isDigit(out.charAt(out.length() - 1))) {
                // Looks past whitespace after the suffix letter; e.g. "count: 3b," becomes "count:
                // 3," and "1.5f }" becomes "1.5 }".
                int j = i + 1;
                while (j < in.length() && Character.isWhitespace(in.charAt(j))) j++;
                // End of input is treated like a closing brace, so a trailing suffix is also
                // dropped.
                char next = j < in.length() ? in.charAt(j) : '}';
                if (next == ',' || next == '}' || next == ']' || j >= in.length()) {
                    continue; // drop the suffix letter
                }
            }
            // A letter after a digit that is not followed by a delimiter, as in "3bx", is copied
            // unchanged.
            out.append(c);
        }
        return out.toString();
    }

    private static JsonObject tryParse(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            JsonElement el = JsonParser.parseString(text);
            // Roots that are arrays or primitives yield null, since callers expect an object.
            return (el != null && el.isJsonObject()) ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first key holding a non-blank primitive; e.g. a blank "id" falls through to
     * "uuid".
     */
    private static String firstString(JsonObject obj, String... keys) {
        if (obj == null) return null;
        for (String key : keys) {
            String s = asPlainString(obj.get(key));
            if (s != null && !s.isBlank()) return s;
        }
        return null;
    }

    private static String asPlainString(JsonElement el) {
        // Objects and arrays yield null; numbers and booleans come back as their text.
        if (el == null || el.isJsonNull()) return null;
        try {
            if (!el.isJsonPrimitive()) return null;
            return el.getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject childObject(JsonObject obj, String key) {
        if (obj == null) return null;
        JsonElement el = obj.get(key);
        return (el != null && el.isJsonObject()) ? el.getAsJsonObject() : null;
    }

    private static JsonArray childArray(JsonObject obj, String key) {
        if (obj == null) return null;
        JsonElement el = obj.get(key);
        return (el != null && el.isJsonArray()) ? el.getAsJsonArray() : null;
    }

    static UUID parseUuid(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        try {
            // Accept both dashed and undashed UUID forms.
            if (s.length() == 32 && s.indexOf('-') < 0) {
                s = s.substring(0, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16)
                        + "-" + s.substring(16, 20) + "-" + s.substring(20);
            }
            // Malformed input makes fromString throw, which is turned into null.
            return UUID.fromString(s);
        } catch (Exception e) {
            return null;
        }
    }

    private static String stripExtension(String fileName) {
        // Uses the last dot, so "a.b.json" gives "a.b"; a name without a dot is returned
        // unchanged.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /** Strip Minecraft {@code §<code>} and {@code &<code>} formatting codes from a display string. */
    private static String stripFormatting(String s) {
        if (s == null) return null;
        // Removes a section sign or ampersand followed by a colour or style code; e.g. "&cRed
        // §lTeam" becomes "Red Team".
        return s.replaceAll("(?i)[\u00a7&][0-9a-fk-or]", "").trim();
    }

    // ---------- public data ----------

    public enum TeamType { PARTY, SERVER, PLAYER, OTHER }

    /**
     * The members list is the unmodifiable list built by parseMembers.
     */
    public record Team(UUID id, String name, TeamType type, List<Member> members) {}

    /**
     * The rank is the raw string from the file, defaulting to "MEMBER" when absent.
     */
    public record Member(UUID id, String name, String rank) {}
}
