// Stand-in for Minecraft's GameProfileCache: the name and uuid of every player who joined, kept in
// usercache.json in the game folder.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class GameProfileCache {
    private final Path file;
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();

    public GameProfileCache(Path file) {
        this.file = file;
        if (!Files.exists(file)) return;
        try {
            for (JsonElement el : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject o = el.getAsJsonObject();
                add(new GameProfile(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void add(GameProfile profile) {
        byId.put(profile.getId(), profile);
    }

    public Optional<GameProfile> get(String name) {
        // A name that is not cached gives empty here, whereas Minecraft's cache would look it up
        // through the profile repository.
        return byId.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst();
    }

    public Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    public void save() {
        JsonArray array = new JsonArray();
        for (GameProfile p : byId.values()) {
            // Entries carry no expiresOn date here, whereas Minecraft's usercache.json entries do,
            // and they expire.
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            o.addProperty("uuid", p.getId().toString());
            array.add(o);
        }
        try {
            Files.writeString(file, array.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
