// Stand-in for Minecraft's DataFixers: the game's data fixer, not rebuilt (see DataFixer).
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

public final class DataFixers {
    private static final DataFixer FIXER = new DataFixer() {
        @Override
        public <T> com.mojang.serialization.Dynamic<T> update(com.mojang.datafixers.DSL.TypeReference type,
                com.mojang.serialization.Dynamic<T> input, int version, int newVersion) {
            // Every update throws in this stub, while the game's fixer upgrades the data to the
            // newer version.
            throw new UnsupportedOperationException("The stand-in has no data fixers (" + type.typeName() + " " + version + " -> " + newVersion + ")");
        }
    };

    private DataFixers() {
    }

    public static DataFixer getDataFixer() {
        return FIXER;
    }
}
