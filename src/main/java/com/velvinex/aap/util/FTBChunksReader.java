/*
 * Counts how many chunks a team has claimed and how many of those are force-loaded, by scanning
 * the FTB Chunks data folder under the world root. getClaimStats is the public entry; it delegates
 * to computeStats, which walks the folder, reads each .json or .snbt file leniently, and sums the
 * per-file counts from countInFile. A file can contribute in two ways: through an object keyed by
 * the team id, and through a top-level array whose entries name their own team. Every failure path
 * gives zero counts instead of throwing.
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
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

public final class FTBChunksReader {

    private static final FTBChunksReader INSTANCE = new FTBChunksReader();
    /**
     * Zero result shared by every early exit and failure; it can be shared because a record's
     * fields cannot be reassigned.
     */
    private static final ClaimStats EMPTY = new ClaimStats(0, 0);

    private FTBChunksReader() {}

    public static FTBChunksReader getInstance() {
        return INSTANCE;
    }

    /**
     * Never throws: a null id or any Throwable from the scan, errors included, gives the shared
     * zero stats, logged only at debug level.
     */
    public ClaimStats getClaimStats(UUID teamId) {
        if (teamId == null) return EMPTY;
        try {
            return computeStats(teamId);
        } catch (Throwable t) {
            AAPMod.LOGGER.debug("FTB Chunks stats read failed for team {}, returning empty", teamId, t);
            return EMPTY;
        }
    }

    private ClaimStats computeStats(UUID teamId) {
        Path dir = locateChunksDir();
        if (dir == null) return EMPTY;
        // Both the dashed and the dash-free lowercase forms are passed down because files may key
        // or tag teams either way; for example, 123e4567-e89b-... also matches 123e4567e89b....
        String idStr = teamId.toString().toLowerCase(Locale.ROOT);
        String idCompact = idStr.replace("-", "");
        int claimed = 0;
        int forceLoaded = 0;

        // Only entries at most four levels below the folder are visited; the stream holds open
        // directory handles, hence try-with-resources.
        try (Stream<Path> files = Files.walk(dir, 4)) {
            List<Path> dataFiles = files
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        return n.endsWith(".json") || n.endsWith(".snbt");
                    })
                    .toList();
            for (Path f : dataFiles) {
                int[] counts = countInFile(f, idStr, idCompact);
                claimed += counts[0];
                forceLoaded += counts[1];
            }
        } catch (Exception e) {
            AAPMod.LOGGER.debug("Failed walking FTB Chunks dir {}", dir, e);
        }
        // No de-duplication across files, so a chunk recorded in two files is counted twice.
        return new ClaimStats(claimed, forceLoaded);
    }

    // Extract { claimedChunksForTeam, forceLoadedForTeam } in one file.
    private static int[] countInFile(Path file, String idStr, String idCompact) {
        JsonObject root = readJsonLenient(file);
        if (root == null) return new int[]{0, 0};
        int claimed = 0;
        int forceLoaded = 0;

        // Exact, case-sensitive key lookup: the compact form is tried only when the dashed key is
        // absent or is not an object.
        JsonObject mine = childObject(root, idStr);
        if (mine == null) mine = childObject(root, idCompact);
        if (mine != null) {
            int[] c = countChunkContainer(mine);
            claimed += c[0];
            forceLoaded += c[1];
        }

        // "claims" is used only when "chunks" is missing or not an array, so the two are never
        // both counted.
        JsonArray chunks = childArray(root, "chunks");
        if (chunks == null) chunks = childArray(root, "claims");
        if (chunks != null) {
            for (JsonElement el : chunks) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                // The first non-blank string among these keys names the owner, and an entry
                // without one is skipped; the file-side value is lowercased before comparing.
                String team = firstString(o, "team", "team_id", "owner", "id");
                if (team == null) continue;
                String t = team.toLowerCase(Locale.ROOT);
                if (!t.equals(idStr) && !t.equals(idCompact)) continue;
                claimed++;
                if (isForceLoaded(o)) forceLoaded++;
            }
        }
        return new int[]{claimed, forceLoaded};
    }

    /**
     * Every element of the chunk array counts as claimed, even a non-object, but only object
     * elements can count as force-loaded.
     */
    private static int[] countChunkContainer(JsonObject teamObj) {
        int claimed = 0;
        int forceLoaded = 0;
        JsonArray chunks = childArray(teamObj, "chunks");
        if (chunks == null) chunks = childArray(teamObj, "claimed");
        if (chunks != null) {
            for (JsonElement el : chunks) {
                claimed++;
                if (el.isJsonObject() && isForceLoaded(el.getAsJsonObject())) forceLoaded++;
            }
        }
        // The explicit totals are used only when the array gave zero. For example,
        // {"claimed_chunks": 12} with no array gives 12, while an array of 3 plus
        // "claimed_chunks": 12 gives 3. A "claimed" array is not a primitive, so readIntOrNull
        // skips it.
        Integer claimedCount = readIntOrNull(teamObj, "claimed_chunks", "claimedCount", "claimed");
        if (claimedCount != null && claimed == 0) claimed = claimedCount;
        Integer forceCount = readIntOrNull(teamObj, "force_loaded_chunks", "forceLoadedCount", "forceLoaded");
        if (forceCount != null && forceLoaded == 0) forceLoaded = forceCount;
        return new int[]{claimed, forceLoaded};
    }

    /**
     * The first spelling present wins; a missing flag, a non-primitive, or a value Gson cannot
     * read as a boolean all count as not force-loaded.
     */
    private static boolean isForceLoaded(JsonObject o) {
        JsonElement el = o.get("forceLoaded");
        if (el == null) el = o.get("force_loaded");
        if (el == null) el = o.get("forced");
        if (el != null && el.isJsonPrimitive()) {
            try { return el.getAsBoolean(); } catch (Exception ignored) {}
        }
        return false;
    }

    // Probe likely FTB Chunks roots.
    private static Path locateChunksDir() {
        Path world = AAPPaths.worldRoot();
        if (world == null) return null;
        // Checked in order, so data/ftbchunks wins when both folders exist; a filesystem error on
        // one candidate moves on to the next.
        Path[] candidates = {
                world.resolve("data").resolve("ftbchunks"),
                world.resolve("ftbchunks")
        };
        for (Path c : candidates) {
            try {
                if (Files.isDirectory(c)) return c;
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Gives null for a missing or unreadable file, or for text that yields no JSON object either
     * directly or after the SNBT rewrite; the whole file is read into memory first.
     */
    private static JsonObject readJsonLenient(Path file) {
        try {
            if (file == null || !Files.isRegularFile(file)) return null;
        } catch (Exception e) {
            return null;
        }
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
        JsonObject obj = tryParse(text);
        // The rewrite is attempted only when the direct parse returns null.
        return obj != null ? obj : tryParse(snbtToJsonish(text));
    }

    private static JsonObject tryParse(String text) {
        // Blank text, a parse failure, and a top-level array or primitive all give null, because
        // callers need an object.
        if (text == null || text.isBlank()) return null;
        try {
            JsonElement el = JsonParser.parseString(text);
            return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String firstString(JsonObject obj, String... keys) {
        if (obj == null) return null;
        for (String key : keys) {
            JsonElement el = obj.get(key);
            if (el != null && el.isJsonPrimitive()) {
                try {
                    String s = el.getAsString();
                    if (s != null && !s.isBlank()) return s;
                } catch (Exception ignored) {
                    // try the next key
                }
            }
        }
        return null;
    }

    /**
     * Gives the value of the first key that reads as an int; a non-numeric string throws inside
     * Gson and moves on to the next key, and null means none matched.
     */
    private static Integer readIntOrNull(JsonObject obj, String... keys) {
        for (String key : keys) {
            JsonElement el = obj.get(key);
            if (el != null && el.isJsonPrimitive()) {
                try {
                    return el.getAsInt();
                } catch (Exception ignored) {
                    // try the next key
                }
            }
        }
        return null;
    }

    private static JsonObject childObject(JsonObject obj, String key) {
        if (obj == null) return null;
        JsonElement el = obj.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    private static JsonArray childArray(JsonObject obj, String key) {
        if (obj == null) return null;
        JsonElement el = obj.get(key);
        return el != null && el.isJsonArray() ? el.getAsJsonArray() : null;
    }

    /**
     * One pass: quotes of either kind become double quotes, and a type-suffix letter right after a
     * digit is dropped when the next non-space character is a comma, closing brace, closing
     * bracket or end of input. For example, {a: 5b, b: 'x"y'} becomes {a: 5, b: "x\"y"}; the
     * second b is kept because it follows a space, not a digit.
     */
    private static String snbtToJsonish(String in) {
        if (in == null) return null;
        StringBuilder out = new StringBuilder(in.length());
        boolean inString = false;
        char quote = '"';
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            // Inside a string, characters are copied apart from the quote conversion; a backslash
            // also copies the next character, so an escaped quote does not end the string.
            if (inString) {
                if (c == '"' && quote == '\'') out.append('\\');
                out.append(c == quote ? '"' : c);
                if (c == '\\' && i + 1 < in.length()) {
                    out.append(in.charAt(++i));
                } else if (c == quote) {
                    inString = false;
                }
                continue;
            }
            if (c == '"' || c == '\'') {
                inString = true;
                quote = c;
                out.append('"');
                continue;
            }
            if ((c == 'b' || c == 'B' || c == 's' || c == 'S'
                    || c == 'l' || c == 'L' || c == 'f' || c == 'F'
                    || c == 'd' || c == 'D') && out.length() > 0
                    && Character.isDigit(out.charAt(out.length() - 1))) {
                int j = i + 1;
                while (j < in.length() && Character.isWhitespace(in.charAt(j))) j++;
                // End of input is treated like a closing brace, so a suffix at the very end, such
                // as 7L, is stripped as well.
                char next = j < in.length() ? in.charAt(j) : '}';
                if (next == ',' || next == '}' || next == ']' || j >= in.length()) continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    public record ClaimStats(int claimed, int forceLoaded) {}
}
