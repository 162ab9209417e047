/* Stand-in for the host's Config type (stubs/, not the real server): a plug-in's typed settings file. */
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import org.bson.BsonDocument;

import javax.annotation.Nonnull;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Settings stored in {@code <dataDirectory>/<name>.json}. The first {@link #get()} decodes the
 * file, or takes the codec's defaults when there is none, and keeps the result.
 */
public class Config<T> {

    private final Path path;
    private final BuilderCodec<T> codec;
    private T value;

    public Config(@Nonnull Path dataDirectory, @Nonnull String name, @Nonnull BuilderCodec<T> codec) {
        this.path = dataDirectory.resolve(Objects.requireNonNull(name, "name") + ".json");
        this.codec = Objects.requireNonNull(codec, "codec");
    }

    @Nonnull
    public synchronized T get() {
        if (value == null) {
            BsonDocument document = BsonUtil.readDocument(path).join();
            value = document == null ? codec.getDefaultValue() : codec.decode(document);
        }
        return value;
    }

    /** Writes the current value (loading it first if needed) back to the file. */
    @Nonnull
    public CompletableFuture<Void> save() {
        return BsonUtil.writeDocument(path, codec.encode(get()).asDocument());
    }
}
