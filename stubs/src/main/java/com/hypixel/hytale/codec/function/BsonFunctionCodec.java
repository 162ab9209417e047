/* Stand-in for the host's BsonFunctionCodec type (stubs/, not the real server): wraps a codec with post-decode/post-encode steps. */
package com.hypixel.hytale.codec.function;

import com.hypixel.hytale.codec.Codec;
import org.bson.BsonNull;
import org.bson.BsonValue;

import javax.annotation.Nonnull;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * Decodes with the inner codec, then hands the result and the raw BSON to {@code decodeFn};
 * encodes with the inner codec, then hands the BSON and the value to {@code encodeFn}.
 * Null values and BSON null pass through untouched.
 */
public class BsonFunctionCodec<T> implements Codec<T> {

    private final Codec<T> inner;
    private final BiFunction<T, BsonValue, T> decodeFn;
    private final BiFunction<BsonValue, T, BsonValue> encodeFn;

    public BsonFunctionCodec(@Nonnull Codec<T> inner, @Nonnull BiFunction<T, BsonValue, T> decodeFn,
                             @Nonnull BiFunction<BsonValue, T, BsonValue> encodeFn) {
        this.inner = Objects.requireNonNull(inner, "inner");
        this.decodeFn = Objects.requireNonNull(decodeFn, "decodeFn");
        this.encodeFn = Objects.requireNonNull(encodeFn, "encodeFn");
    }

    @Override
    public T decode(BsonValue bson) {
        if (bson == null || bson.isNull()) {
            return null;
        }
        return decodeFn.apply(inner.decode(bson), bson);
    }

    @Nonnull
    @Override
    public BsonValue encode(T value) {
        if (value == null) {
            return BsonNull.VALUE;
        }
        return encodeFn.apply(inner.encode(value), value);
    }
}
