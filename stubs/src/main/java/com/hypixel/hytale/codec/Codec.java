/* Stand-in for the host's Codec type (stubs/, not the real server): turns a value into BSON and back. */
package com.hypixel.hytale.codec;

import org.bson.BsonBoolean;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

import javax.annotation.Nonnull;

/**
 * Encodes a value to a {@link BsonValue} and decodes it back. A null value encodes to
 * {@link BsonNull}, and a BsonNull (or Java null) decodes to null.
 */
public interface Codec<T> {

    @Nonnull
    BsonValue encode(T value);

    T decode(BsonValue bson);

    /** True for a missing or BSON null value. */
    private static boolean isNull(BsonValue bson) {
        return bson == null || bson.isNull();
    }

    Codec<String> STRING = new Codec<>() {
        @Nonnull
        @Override
        public BsonValue encode(String value) {
            return value == null ? BsonNull.VALUE : new BsonString(value);
        }

        @Override
        public String decode(BsonValue bson) {
            return isNull(bson) ? null : bson.asString().getValue();
        }
    };

    /** Decodes any BSON number (int32, int64, double, decimal128) to an int. */
    Codec<Integer> INTEGER = new Codec<>() {
        @Nonnull
        @Override
        public BsonValue encode(Integer value) {
            return value == null ? BsonNull.VALUE : new BsonInt32(value);
        }

        @Override
        public Integer decode(BsonValue bson) {
            return isNull(bson) ? null : bson.asNumber().intValue();
        }
    };

    Codec<Boolean> BOOLEAN = new Codec<>() {
        @Nonnull
        @Override
        public BsonValue encode(Boolean value) {
            return value == null ? BsonNull.VALUE : BsonBoolean.valueOf(value);
        }

        @Override
        public Boolean decode(BsonValue bson) {
            return isNull(bson) ? null : bson.asBoolean().getValue();
        }
    };

    /** Decodes int32, int64 and double values. */
    Codec<Double> DOUBLE = new Codec<>() {
        @Nonnull
        @Override
        public BsonValue encode(Double value) {
            return value == null ? BsonNull.VALUE : new BsonDouble(value);
        }

        @Override
        public Double decode(BsonValue bson) {
            return isNull(bson) ? null : bson.asNumber().doubleValue();
        }
    };
}
