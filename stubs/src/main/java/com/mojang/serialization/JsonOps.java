// Stand-in for DataFixerUpper's JsonOps: DynamicOps over Gson's JsonElement trees.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Unlike DataFixerUpper's JsonOps, there is no compressed instance, and lookups give Optional
 * rather than a DataResult.
 */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }

    @Override public JsonElement empty() { return JsonNull.INSTANCE; }
    @Override public JsonElement createNumeric(Number n) { return new JsonPrimitive(n); }
    @Override public JsonElement createBoolean(boolean v) { return new JsonPrimitive(v); }
    @Override public JsonElement createString(String s) { return new JsonPrimitive(s); }

    @Override
    public JsonElement createList(Stream<JsonElement> items) {
        JsonArray out = new JsonArray();
        items.forEach(out::add);
        return out;
    }

    @Override
    public JsonElement createMap(Map<JsonElement, JsonElement> entries) {
        JsonObject out = new JsonObject();
        entries.forEach((k, v) -> {
            if (!(k instanceof JsonPrimitive p) || !p.isString()) throw new IllegalArgumentException("key is not a string: " + k);
            out.add(p.getAsString(), v);
        });
        return out;
    }

    @Override
    public Optional<Number> getNumberValue(JsonElement in) {
        if (!(in instanceof JsonPrimitive p)) return Optional.empty();
        if (p.isNumber()) return Optional.of(p.getAsNumber());
        return p.isBoolean() ? Optional.of(p.getAsBoolean() ? 1 : 0) : Optional.empty();
    }

    @Override
    public Optional<String> getStringValue(JsonElement in) {
        return in instanceof JsonPrimitive p && p.isString() ? Optional.of(p.getAsString()) : Optional.empty();
    }

    @Override
    public Optional<Stream<JsonElement>> getStream(JsonElement in) {
        return in instanceof JsonArray a ? Optional.of(a.asList().stream()) : Optional.empty();
    }

    @Override
    public Optional<Stream<Map.Entry<JsonElement, JsonElement>>> getMapValues(JsonElement in) {
        if (!(in instanceof JsonObject o)) return Optional.empty();
        // JSON null values stay JsonNull here, whereas DataFixerUpper's JsonOps hands them on as
        // null.
        return Optional.of(o.entrySet().stream()
                .map(e -> new AbstractMap.SimpleImmutableEntry<>(createString(e.getKey()), e.getValue())));
    }

    /** Numbers narrow to the smallest fitting integral type, else float when exact, else double. */
    @Override
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement in) {
        if (in == null || in.isJsonNull()) return outOps.empty();
        if (in instanceof JsonObject o) {
            Map<U, U> map = new LinkedHashMap<>();
            o.entrySet().forEach(e -> map.put(outOps.createString(e.getKey()), convertTo(outOps, e.getValue())));
            return outOps.createMap(map);
        }
        if (in instanceof JsonArray a) return outOps.createList(a.asList().stream().map(e -> convertTo(outOps, e)));
        JsonPrimitive p = in.getAsJsonPrimitive();
        if (p.isString()) return outOps.createString(p.getAsString());
        if (p.isBoolean()) return outOps.createBoolean(p.getAsBoolean());
        BigDecimal d = p.getAsBigDecimal();
        try {
            long l = d.longValueExact();
            if ((byte) l == l) return outOps.createByte((byte) l);
            if ((short) l == l) return outOps.createShort((short) l);
            if ((int) l == l) return outOps.createInt((int) l);
            return outOps.createLong(l);
        } catch (ArithmeticException notIntegral) {
            double v = d.doubleValue();
            return (float) v == v ? outOps.createFloat((float) v) : outOps.createDouble(v);
        }
    }

    @Override public String toString() { return "JSON"; }
}
