/* Stand-in for the host's CodecMapCodec (stubs/, not the real server): picks the codec of a polymorphic value by its "Type" key. */
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.codec.Codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

public class CodecMapCodec<T> implements Codec<T> {
    private record Entry<T>(String id, Class<? extends T> type, Codec<? extends T> codec) {}

    private final Map<String, Entry<T>> byId = new ConcurrentHashMap<>();

    public CodecMapCodec<T> register(String id, Class<? extends T> type, Codec<? extends T> codec) {
        byId.put(id, new Entry<>(id, type, codec));
        return this;
    }

    @Override
    public T decode(BsonValue bson) {
        if (bson == null || !bson.isDocument()) return null;
        BsonValue type = bson.asDocument().get("Type");
        Entry<T> entry = type != null && type.isString() ? byId.get(type.asString().getValue()) : null;
        if (entry == null) {
            throw new IllegalArgumentException("unknown Type " + type);
        }
        return entry.codec().decode(bson);
    }

    @Override
    @SuppressWarnings("unchecked")
    public BsonValue encode(T value) {
        for (Entry<T> entry : byId.values()) {
            if (entry.type() == value.getClass()) {
                BsonDocument doc = ((Codec<T>) entry.codec()).encode(value).asDocument();
                doc.put("Type", new BsonString(entry.id()));
                return doc;
            }
        }
        throw new IllegalArgumentException("unregistered " + value.getClass());
    }
}
