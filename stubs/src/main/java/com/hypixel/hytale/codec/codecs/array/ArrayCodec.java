/* Stand-in for the host's ArrayCodec type (stubs/, not the real server): an array as a BSON array. */
package com.hypixel.hytale.codec.codecs.array;

import com.hypixel.hytale.codec.Codec;
import org.bson.BsonArray;
import org.bson.BsonNull;
import org.bson.BsonValue;

import javax.annotation.Nonnull;
import java.util.Objects;
import java.util.function.IntFunction;

/** Encodes each element with the element codec, in order. */
public class ArrayCodec<T> implements Codec<T[]> {

    private final Codec<T> element;
    private final IntFunction<T[]> arrayFactory;

    public ArrayCodec(@Nonnull Codec<T> element, @Nonnull IntFunction<T[]> arrayFactory) {
        this.element = Objects.requireNonNull(element, "element");
        this.arrayFactory = Objects.requireNonNull(arrayFactory, "arrayFactory");
    }

    @Nonnull
    @Override
    public BsonValue encode(T[] value) {
        if (value == null) {
            return BsonNull.VALUE;
        }
        BsonArray array = new BsonArray(value.length);
        for (T item : value) {
            array.add(element.encode(item));
        }
        return array;
    }

    @Override
    public T[] decode(BsonValue bson) {
        if (bson == null || bson.isNull()) {
            return null;
        }
        BsonArray array = bson.asArray();
        T[] result = arrayFactory.apply(array.size());
        for (int i = 0; i < result.length; i++) {
            result[i] = element.decode(array.get(i));
        }
        return result;
    }
}
