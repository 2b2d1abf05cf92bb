// Stand-in for DataFixerUpper's DataFixer. Minecraft's data fixers are not rebuilt here: an update
// always throws, so data that needs fixing is treated as unreadable.
package com.mojang.datafixers;

import com.mojang.serialization.Dynamic;

public interface DataFixer {
    <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion);
}
