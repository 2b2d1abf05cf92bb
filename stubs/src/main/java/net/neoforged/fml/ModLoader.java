// Stand-in for FML's mod loading: finds the mods (a class-path root holding
// META-INF/neoforge.mods.toml), and constructs each @Mod class with (IEventBus, ModContainer).
// Other mods given by id (the start option --mod) are listed as loaded first, as if their jars were in mods/.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class ModLoader {
    private static final String TOML = "META-INF/neoforge.mods.toml";

    private ModLoader() {
    }

    public static List<Object> loadMods(IEventBus modBus, String... others) {
        ModList.get().loaded.clear();
        ModList.get().loaded.addAll(List.of(others));
        List<Object> mods = new ArrayList<>();
        try {
            Enumeration<URL> tomls = ModLoader.class.getClassLoader().getResources(TOML);
            while (tomls.hasMoreElements()) {
                URI uri = tomls.nextElement().toURI();
                if ("jar".equals(uri.getScheme())) {
                    try (FileSystem fs = FileSystems.newFileSystem(uri, Map.of())) {
                        construct(fs.getPath("/"), modBus, mods);
                    }
                } else {
                    construct(Path.of(uri).getParent().getParent(), modBus, mods);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
        return mods;
    }

    private static void construct(Path root, IEventBus modBus, List<Object> mods) throws Exception {
        List<String> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(p -> p.toString().endsWith(".class")).filter(ModLoader::hasModAnnotation)
                    .map(p -> root.relativize(p).toString().replace('/', '.').replace(".class", "")).toList();
        }
        for (String name : classes) {
            Class<?> type = Class.forName(name);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null) continue;
            ModList.get().loaded.add(mod.value());
            // Only a public constructor taking exactly (IEventBus, ModContainer) works here; any
            // other throws NoSuchMethodException and loading fails.
            mods.add(type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer(mod.value())));
        }
    }

    private static boolean hasModAnnotation(Path classFile) {
        try {
            return new String(Files.readAllBytes(classFile), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;");
        } catch (Exception e) {
            return false;
        }
    }
}
