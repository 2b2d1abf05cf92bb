package com.velvinex.aap.util;

import com.velvinex.aap.AAPMod;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;

public final class FTBDataReader {

    private static final FTBDataReader INSTANCE = new FTBDataReader();

    private FTBDataReader() {}

    public static FTBDataReader getInstance() {
        return INSTANCE;
    }

    /**
     * A null id and any Throwable, errors included, both give an empty result logged at debug, so
     * callers always receive non-null collections.
     */
    public PlayerFTBData readPlayer(UUID id) {
        if (id == null) return empty();
        try {
            return readPlayerInternal(id);
        } catch (Throwable t) {
            AAPMod.LOGGER.debug("FTB player data read failed for {}, returning empty", id, t);
            return empty();
        }
    }

    private PlayerFTBData readPlayerInternal(UUID id) {
        Path world = AAPPaths.worldRoot();
        if (world == null) return empty();

        // Insertion-ordered, so homes keep the order in which their names were first seen; a later
        // source with the same name replaces the location but keeps the original position in that
        // order.
        Map<String, HomeLocation> homes = new LinkedHashMap<>();
        List<TeleportRecord> history = new ArrayList<>();
        // Stays null unless some source has a last-seen block with a readable position.
        LastSeenLocation lastSeen = null;

        // Probe likely FTB Essentials/Ranks per-player locations.
        Path[] dirs = {
                world.resolve("ftbessentials").resolve("playerdata"),
                world.resolve("ftbranks").resolve("playerdata"),
                world.resolve("ftbessentials"),
                world.resolve("ftbranks"),
                world.resolve("data").resolve("ftbessentials"),
                world.resolve("data").resolve("ftbessentials").resolve("playerdata"),
                world.resolve("data").resolve("ftbranks")
        };
        // Every folder that yields a file contributes, with no stop after the first hit, so
        // history from several folders is concatenated in the listed order.
        for (Path dir : dirs) {
            JsonObject root = readPlayerFile(dir, id);
            if (root == null) continue;
            mergeHomes(homes, root);
            mergeHistory(history, root);
            LastSeenLocation seen = parseLastSeen(root);
            if (seen != null) lastSeen = seen;
        }

        // Aggregate files keyed by player UUID.
        Path[] aggregate = {
                world.resolve("data").resolve("ftbessentials").resolve("homes.json"),
                world.resolve("data").resolve("ftbessentials").resolve("homes.snbt"),
                world.resolve("data").resolve("ftbessentials.json")
        };
        for (Path file : aggregate) {
            JsonObject root = readJsonLenient(file);
            if (root == null) continue;
            // Aggregate files are looked up only by the dashed key and then the compact key,
            // unlike per-player folders, which also fall back to a filename scan.
            JsonObject mine = childObject(root, id.toString());
            if (mine == null) mine = childObject(root, id.toString().replace("-", ""));
            if (mine == null) continue;
            mergeHomes(homes, mine);
            mergeHistory(history, mine);
            LastSeenLocation seen = parseLastSeen(mine);
            if (seen != null) lastSeen = seen;
        }

        // Wrapped as unmodifiable views so callers cannot change the returned homes or history.
        return new PlayerFTBData(
                Collections.unmodifiableMap(homes),
                Collections.unmodifiableList(history),
                lastSeen);
    }

    /**
     * A new record each call, backed by the shared immutable empty collections.
     */
    private static PlayerFTBData empty() {
        return new PlayerFTBData(Collections.emptyMap(), Collections.emptyList(), null);
    }

    // "homes"|"home": { "<name>": { "dimension"|"dim"|"world": ..., position } }
    private static void mergeHomes(Map<String, HomeLocation> homes, JsonObject root) {
        // "home" is a fallback used only when "homes" is absent or not an object. A home without a
        // readable position is skipped, and a missing dimension defaults to the overworld.
        JsonObject homesObj = childObject(root, "homes");
        if (homesObj == null) homesObj = childObject(root, "home");
        if (homesObj == null) return;
        for (Map.Entry<String, JsonElement> e : homesObj.entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            JsonObject h = e.getValue().getAsJsonObject();
            String name = e.getKey();
            String dim = firstString(h, "dimension", "dim", "world");
            double[] pos = readPos(h);
            if (pos == null) continue;
            homes.put(name, new HomeLocation(name,
                    dim == null ? "minecraft:overworld" : dim,
                    pos[0], pos[1], pos[2]));
        }
    }

    /**
     * The first of the three array keys present is used. Each object entry is appended with the
     * label "?" when no label-like key exists and time 0 when no key reads as a long, so repeated
     * entries across sources are all kept.
     */
    private static void mergeHistory(List<TeleportRecord> history, JsonObject root) {
        JsonArray arr = childArray(root, "teleport_history");
        if (arr == null) arr = childArray(root, "back");
        if (arr == null) arr = childArray(root, "history");
        if (arr == null) return;
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            String label = firstString(o, "label", "name", "dimension", "dim");
            long time = readLong(o, "time", "timestamp", "at");
            history.add(new TeleportRecord(label == null ? "?" : label, time));
        }
    }

    /**
     * Null when no block is found or it has no position, so the caller keeps the value from an
     * earlier source.
     */
    private static LastSeenLocation parseLastSeen(JsonObject root) {
        JsonObject ls = childObject(root, "last_seen");
        if (ls == null) ls = childObject(root, "lastSeen");
        if (ls == null) ls = childObject(root, "last_position");
        if (ls == null) return null;
        double[] pos = readPos(ls);
        if (pos == null) return null;
        String dim = firstString(ls, "dimension", "dim", "world");
        long time = readLong(ls, "time", "timestamp", "at");
        return new LastSeenLocation(dim == null ? "minecraft:overworld" : dim,
                pos[0], pos[1], pos[2], time);
    }

    // Accept a flat {x,y,z} object or "pos"/"position" as a 3-element array or nested object.
    private static double[] readPos(JsonObject o) {
        // Flat coordinates win only when all three read as numbers; for example, {"x":1,"y":64}
        // falls through to "pos".
        Double x = readDoubleOrNull(o, "x");
        Double y = readDoubleOrNull(o, "y");
        Double z = readDoubleOrNull(o, "z");
        if (x != null && y != null && z != null) {
            return new double[]{x, y, z};
        }
        // When "pos" is present it shadows "position", even if its value is unusable.
        JsonElement posEl = o.has("pos") ? o.get("pos") : o.get("position");
        if (posEl != null && posEl.isJsonArray()) {
            JsonArray a = posEl.getAsJsonArray();
            // Extra elements are ignored, so [1, 64, -3, 0] gives (1, 64, -3); a non-numeric value
            // among the first three gives null.
            if (a.size() >= 3) {
                try {
                    return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
                } catch (Exception ignored) {
                    return null;
                }
            }
        }
        // A nested object is read recursively, so it can use flat x/y/z or another "pos" level.
        if (posEl != null && posEl.isJsonObject()) {
            return readPos(posEl.getAsJsonObject());
        }
        return null;
    }

    // Locate a per-player file across extension formats and read it lenient-JSON.
    private static JsonObject readPlayerFile(Path dir, UUID id) {
        if (dir == null) return null;
        try {
            if (!Files.isDirectory(dir)) return null;
        } catch (Exception e) {
            return null;
        }
        // Exact names are tried first: <uuid>.json, <uuid>.snbt, then the dash-free .json; a
        // dash-free .snbt is reached only by the scan below.
        String uuid = id.toString();
        String[] extensions = {".json", ".snbt"};
        for (String ext : extensions) {
            JsonObject obj = readJsonLenient(dir.resolve(uuid + ext));
            if (obj != null) return obj;
        }
        // Also try compact (no dashes).
        JsonObject obj = readJsonLenient(dir.resolve(uuid.replace("-", "") + ".json"));
        if (obj != null) return obj;

        // Fallback scan of the folder's direct entries for any name containing either form; the
        // first one that parses wins, in Files.list order, which the API does not fix.
        String key = uuid.toLowerCase(Locale.ROOT);
        String keyCompact = key.replace("-", "");
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> matches = files
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        return name.contains(key) || name.contains(keyCompact);
                    })
                    .toList();
            for (Path f : matches) {
                JsonObject o = readJsonLenient(f);
                if (o != null) return o;
            }
        } catch (Exception ex) {
            AAPMod.LOGGER.debug("Failed scanning FTB dir {}", dir, ex);
        }
        return null;
    }

    // Lenient: try JSON, then SNBT, then a JSON-ish rewrite of SNBT; null if all fail.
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
        // Plain JSON comes first, then SNBT through Minecraft's parser, and only then the rough
        // rewrite, so text that parses cleanly never goes through the rewrite.
        JsonObject obj = tryParse(text);
        if (obj != null) return obj;
        obj = trySnbt(text);
        if (obj != null) return obj;
        return tryParse(snbtToJsonish(text));
    }

    /**
     * Parses the text as an SNBT compound and converts it to a JSON tree through Dynamic with
     * NbtOps and JsonOps; any parse or conversion error gives null.
     */
    private static JsonObject trySnbt(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            CompoundTag tag = TagParser.parseTag(restoreSnbtCommas(text));
            JsonElement json = new Dynamic<>(NbtOps.INSTANCE, tag)
                    .convert(JsonOps.INSTANCE)
                    .getValue();
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    // Re-insert the commas between entries that line-based SNBT omits; drops blank and '#' lines.
    private static String restoreSnbtCommas(String text) {
        List<String> lines = new ArrayList<>();
        // Lines are trimmed, and blank and '#' lines are dropped before separators are decided.
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            lines.add(line);
        }
        StringBuilder out = new StringBuilder();
        // A comma is added after a line unless that line opens a block, already ends with a comma,
        // or the next line closes a block or does not exist. For example, lines "{", "a: 1", "b:
        // 2", "}" become "{\na: 1,\nb: 2\n}".
        for (int i = 0; i < lines.size(); i++) {
            String cur = lines.get(i);
            String next = i + 1 < lines.size() ? lines.get(i + 1) : "";
            out.append(cur);
            boolean opensBlock = cur.endsWith("{") || cur.endsWith("[");
            boolean alreadySeparated = cur.endsWith(",");
            boolean nextCloses = next.isEmpty() || next.startsWith("}") || next.startsWith("]");
            if (!opensBlock && !alreadySeparated && !nextCloses) {
                out.append(',');
            }
            out.append('\n');
        }
        return out.toString().trim();
    }

    private static JsonObject tryParse(String text) {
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
     * Reads a single key; a missing or non-primitive value gives null, and so does a primitive
     * Gson cannot read as a number.
     */
    private static Double readDoubleOrNull(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        if (el != null && el.isJsonPrimitive()) {
            try {
                return el.getAsDouble();
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns 0 when no key reads as a long, so 0 in the records means no readable time.
     */
    private static long readLong(JsonObject obj, String... keys) {
        for (String key : keys) {
            JsonElement el = obj.get(key);
            if (el != null && el.isJsonPrimitive()) {
                try {
                    return el.getAsLong();
                } catch (Exception ignored) {
                    // try the next key
                }
            }
        }
        return 0L;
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

    // Best-effort SNBT→JSON-ish normalize: strip numeric type suffixes
    // (1b/1s/1S/1L/1f/1.0d…) and only strip a suffix when it abuts a digit AND
    // is followed by a structural terminator (, } ]), so it doesn't corrupt
    // string/name content. (int/byte arrays [B;…] simply won't parse as JSON and
    // degrade to empty.) Used only as a lenient fallback.
    private static String snbtToJsonish(String in) {
        if (in == null) return null;
        StringBuilder out = new StringBuilder(in.length());
        boolean inString = false;
        char quote = '"';
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (inString) {
                // A double quote inside a single-quoted string is escaped so it stays inside the
                // converted string; for example, 'a"b' becomes "a\"b".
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
                // End of input counts as a closing brace, so a suffix on the last value is still
                // stripped.
                char next = j < in.length() ? in.charAt(j) : '}';
                if (next == ',' || next == '}' || next == ']' || j >= in.length()) continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * The collections built by readPlayerInternal are unmodifiable views, and lastSeen may be
     * null.
     */
    public record PlayerFTBData(
            Map<String, HomeLocation> homes,
            List<TeleportRecord> teleportHistory,
            LastSeenLocation lastSeen) {}

    /**
     * dimension is the source's string id, or minecraft:overworld when the source has none.
     */
    public record HomeLocation(String name, String dimension, double x, double y, double z) {}

    /**
     * label falls back to "?" and time to 0 when the source lacks them.
     */
    public record TeleportRecord(String label, long time) {}

    public record LastSeenLocation(String dimension, double x, double y, double z, long time) {}
}
