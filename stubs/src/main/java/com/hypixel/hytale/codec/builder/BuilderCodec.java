/* Stand-in for the host's BuilderCodec type (stubs/, not the real server): maps named document keys to an object's fields. */
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.function.consumer.TriConsumer;
import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonValue;

import javax.annotation.Nonnull;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Codec for an object stored as a BSON document, one key per field. Decoding creates a fresh
 * instance from the supplier and sets each field whose key is present; encoding writes each
 * field's non-null value under its key.
 */
public class BuilderCodec<T> implements Codec<T> {

    private final Class<T> type;
    private final Supplier<T> supplier; // null for an abstract codec
    private final List<Field<? super T, ?>> fields;

    private BuilderCodec(Class<T> type, Supplier<T> supplier, List<Field<? super T, ?>> fields) {
        this.type = type;
        this.supplier = supplier;
        this.fields = List.copyOf(fields);
    }

    public static <T> Builder<T> builder(@Nonnull Class<T> type, @Nonnull Supplier<T> supplier) {
        return new Builder<>(type, Objects.requireNonNull(supplier, "supplier"), null);
    }

    /** The built codec also reads and writes every field of {@code parent}, before its own. */
    public static <T> Builder<T> builder(@Nonnull Class<T> type, @Nonnull Supplier<T> supplier,
                                         @Nonnull BuilderCodec<? super T> parent) {
        return new Builder<>(type, Objects.requireNonNull(supplier, "supplier"), Objects.requireNonNull(parent, "parent"));
    }

    /** For an abstract type: the codec encodes, but decoding throws. */
    public static <T> Builder<T> abstractBuilder(@Nonnull Class<T> type) {
        return new Builder<>(type, null, null);
    }

    /** A fresh instance with the type's own defaults. */
    @Nonnull
    public T getDefaultValue() {
        return newInstance();
    }

    @Nonnull
    @Override
    public BsonValue encode(T value) {
        if (value == null) {
            return BsonNull.VALUE;
        }
        BsonDocument document = new BsonDocument();
        for (Field<? super T, ?> field : fields) {
            field.write(value, document);
        }
        return document;
    }

    @Override
    public T decode(BsonValue bson) {
        if (bson == null || bson.isNull()) {
            return null;
        }
        if (!bson.isDocument()) {
            throw new IllegalArgumentException("expected a document for " + type.getSimpleName() + ", got " + bson.getBsonType());
        }
        BsonDocument document = bson.asDocument();
        T value = newInstance();
        for (Field<? super T, ?> field : fields) {
            field.read(value, document);
        }
        return value;
    }

    private T newInstance() {
        if (supplier == null) {
            throw new UnsupportedOperationException("cannot create abstract " + type.getName());
        }
        return supplier.get();
    }

    /** One key: its codec, a setter used by decode and a getter used by encode. */
    private record Field<T, V>(KeyedCodec<V> key, TriConsumer<T, V, ExtraInfo> setter,
                               BiFunction<T, ExtraInfo, V> getter) {

        void read(T target, BsonDocument document) {
            BsonValue raw = document.get(key.getKey());
            if (raw != null) {
                setter.accept(target, key.getChildCodec().decode(raw), ExtraInfo.DEFAULT);
            }
        }

        void write(T source, BsonDocument document) {
            V v = getter.apply(source, ExtraInfo.DEFAULT);
            if (v != null) {
                document.put(key.getKey(), key.getChildCodec().encode(v));
            }
        }
    }

    public static class Builder<T> {

        private final Class<T> type;
        private final Supplier<T> supplier;
        private final List<Field<? super T, ?>> fields = new ArrayList<>();

        private Builder(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parent) {
            this.type = Objects.requireNonNull(type, "type");
            this.supplier = supplier;
            if (parent != null) {
                fields.addAll(parent.fields);
            }
        }

        /** Adds a field whose setter and getter also receive the ExtraInfo; finish with {@code add()}. */
        public <V> FieldBuilder<T, V> append(@Nonnull KeyedCodec<V> key, @Nonnull TriConsumer<T, V, ExtraInfo> setter,
                                             @Nonnull BiFunction<T, ExtraInfo, V> getter) {
            return new FieldBuilder<>(this, new Field<>(Objects.requireNonNull(key, "key"),
                    Objects.requireNonNull(setter, "setter"), Objects.requireNonNull(getter, "getter")));
        }

        /** Adds a plain field; finish with {@code add()}. */
        public <V> FieldBuilder<T, V> append(@Nonnull KeyedCodec<V> key, @Nonnull BiConsumer<T, V> setter,
                                             @Nonnull Function<T, V> getter) {
            Objects.requireNonNull(setter, "setter");
            Objects.requireNonNull(getter, "getter");
            return append(key, (T t, V v, ExtraInfo i) -> setter.accept(t, v), (T t, ExtraInfo i) -> getter.apply(t));
        }

        /** Same as {@code append(key, setter, getter).add()}. */
        public <V> Builder<T> addField(@Nonnull KeyedCodec<V> key, @Nonnull BiConsumer<T, V> setter,
                                       @Nonnull Function<T, V> getter) {
            return append(key, setter, getter).add();
        }

        @Nonnull
        public BuilderCodec<T> build() {
            return new BuilderCodec<>(type, supplier, fields);
        }
    }

    /** A field being appended; {@link #add()} commits it and returns the builder. */
    public static class FieldBuilder<T, V> {

        private final Builder<T> owner;
        private final Field<T, V> field;

        private FieldBuilder(Builder<T> owner, Field<T, V> field) {
            this.owner = owner;
            this.field = field;
        }

        @Nonnull
        public Builder<T> add() {
            owner.fields.add(field);
            return owner;
        }
    }
}
