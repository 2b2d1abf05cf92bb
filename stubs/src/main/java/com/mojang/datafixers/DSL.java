// Stand-in for DataFixerUpper's DSL: only the type references the mod names.
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
        String typeName();
    }
}
