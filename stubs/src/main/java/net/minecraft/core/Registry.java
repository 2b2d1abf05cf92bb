// Stand-in for Minecraft's Registry: ids to values and back, with a default for unknown ids.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

import java.util.LinkedHashMap;
import java.util.Map;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();
    private final ResourceLocation defaultId;

    public Registry(String defaultId) {
        this.defaultId = ResourceLocation.withDefaultNamespace(defaultId);
    }

    /**
     * Re-used ids replace the old value; Minecraft throws on duplicate keys.
     */
    public <V extends T> V register(ResourceLocation id, V value) {
        T old = byId.put(id, value);
        if (old != null) byValue.remove(old);
        byValue.put(value, id);
        return value;
    }

    /** The value of {@code id}, or the default value when unknown. */
    public T get(ResourceLocation id) {
        T value = byId.get(id);
        return value != null ? value : byId.get(defaultId);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public ResourceLocation getKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultId;
    }
}
