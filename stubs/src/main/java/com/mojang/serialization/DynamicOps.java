// Stand-in for DataFixerUpper's DynamicOps: builds and reads one tree format (NBT, JSON) so values convert between formats.
package com.mojang.serialization;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number n);

    default T createByte(byte v) { return createNumeric(v); }
    default T createShort(short v) { return createNumeric(v); }
    default T createInt(int v) { return createNumeric(v); }
    default T createLong(long v) { return createNumeric(v); }
    default T createFloat(float v) { return createNumeric(v); }
    default T createDouble(double v) { return createNumeric(v); }
    default T createBoolean(boolean v) { return createByte((byte) (v ? 1 : 0)); }

    T createString(String s);

    T createList(Stream<T> items);

    /** Keys must be strings of this format (as made by createString). */
    T createMap(Map<T, T> entries);

    /**
     * Getters return Optional here; DataFixerUpper's return DataResult, which carries an error
     * message.
     */
    Optional<Number> getNumberValue(T input);

    Optional<String> getStringValue(T input);

    /** Elements when input is a list or array. */
    Optional<Stream<T>> getStream(T input);

    /** Entries when input is a map; keys are string values of this format. */
    Optional<Stream<Map.Entry<T, T>>> getMapValues(T input);

    /** Rebuilds input, a value of this format, in outOps' format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}
