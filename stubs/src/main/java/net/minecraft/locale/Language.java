// Stand-in for Minecraft's Language: the server's English table, built from every
// assets/<namespace>/lang/en_us.json on the class path, as NeoForge's server does.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public final class Language {
    private static Language instance;

    private final Map<String, String> table = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = load();
        return instance;
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    /** The English text of {@code key}; a vanilla item or block key without an entry reads as its id. */
    public String getOrDefault(String key) {
        String value = table.get(key);
        if (value != null) return value;
        // Unlike Minecraft's, which returns the key itself, this turns the last segment to title
        // case, so item.minecraft.oak_log gives Oak Log.
        if (key.startsWith("item.minecraft.") || key.startsWith("block.minecraft.")) {
            StringBuilder sb = new StringBuilder();
            for (String word : key.substring(key.lastIndexOf('.') + 1).split("_")) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
            return sb.toString();
        }
        return key;
    }

    private static Language load() {
        Language lang = new Language();
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if ("jar".equals(uri.getScheme())) {
                    try (FileSystem fs = FileSystems.newFileSystem(uri, Map.of())) {
                        lang.readAll(fs.getPath("/assets"));
                    }
                } else {
                    lang.readAll(Path.of(uri));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the language files", e);
        }
        return lang;
    }

    private void readAll(Path assets) throws Exception {
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path file = ns.resolve("lang").resolve("en_us.json");
                if (!Files.isRegularFile(file)) continue;
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(r).getAsJsonObject().entrySet()) {
                        // Text is stored as written, whereas Minecraft's loader also rewrites the
                        // format specifiers it does not support into %s forms.
                        table.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        }
    }
}
