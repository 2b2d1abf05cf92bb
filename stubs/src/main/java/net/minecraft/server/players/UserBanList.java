// Stand-in for Minecraft's UserBanList: the banned players, kept in banned-players.json.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class UserBanList {
    private static final String DATE = "yyyy-MM-dd HH:mm:ss Z";

    private final Path file;
    private final Map<UUID, UserBanListEntry> entries = new LinkedHashMap<>();

    public UserBanList(Path file) {
        this.file = file;
        if (!Files.exists(file)) return;
        try {
            for (JsonElement el : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject o = el.getAsJsonObject();
                GameProfile profile = new GameProfile(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString());
                String expires = o.get("expires").getAsString();
                entries.put(profile.getId(), new UserBanListEntry(profile, date(o.get("created").getAsString()),
                        o.get("source").getAsString(), "forever".equals(expires) ? null : date(expires), o.get("reason").getAsString()));
            }
        } catch (IOException | ParseException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    /** True while {@code profile} has a ban that has not expired. */
    public boolean isBanned(GameProfile profile) {
        UserBanListEntry entry = get(profile);
        return entry != null;
    }

    public UserBanListEntry get(GameProfile profile) {
        UserBanListEntry entry = entries.get(profile.getId());
        if (entry != null && entry.hasExpired()) {
            // Only this entry is dropped once it has expired, whereas Minecraft's list sweeps out
            // every expired entry on each lookup.
            remove(profile);
            return null;
        }
        return entry;
    }

    public void add(UserBanListEntry entry) {
        entries.put(entry.getUser().getId(), entry);
        save();
    }

    public void remove(GameProfile profile) {
        if (entries.remove(profile.getId()) != null) save();
    }

    private void save() {
        SimpleDateFormat format = new SimpleDateFormat(DATE, Locale.ROOT);
        JsonArray array = new JsonArray();
        for (UserBanListEntry e : entries.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", e.getUser().getId().toString());
            o.addProperty("name", e.getUser().getName());
            o.addProperty("created", format.format(e.getCreated()));
            o.addProperty("source", e.getSource());
            o.addProperty("expires", e.getExpires() == null ? "forever" : format.format(e.getExpires()));
            o.addProperty("reason", e.getReason());
            array.add(o);
        }
        try {
            Files.writeString(file, array.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed write throws here, whereas Minecraft's list logs a warning after a failed
            // save and carries on.
            throw new UncheckedIOException(e);
        }
    }

    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat(DATE, Locale.ROOT).parse(text);
    }
}
