// Stand-in for DataFixerUpper's Dynamic: a value paired with the DynamicOps that reads it.
package com.mojang.serialization;

import java.util.Objects;

/**
 * Unlike DataFixerUpper's Dynamic, this offers no field or value readers.
 */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = Objects.requireNonNull(ops, "ops");
        this.value = value == null ? ops.empty() : value;
    }

    public T getValue() { return value; }

    @SuppressWarnings("unchecked")
    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        if (outOps == (Object) ops) return (Dynamic<R>) this;
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }
}
