/* Stand-in for the host's KeyedCodec type (stubs/, not the real server): a document key paired with its value codec. */
package com.hypixel.hytale.codec;

import javax.annotation.Nonnull;
import java.util.Objects;

/** Names one key of a BSON document and the codec of the value stored under it. */
public class KeyedCodec<T> {

    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(@Nonnull String key, @Nonnull Codec<T> codec) {
        this.key = Objects.requireNonNull(key, "key");
        this.codec = Objects.requireNonNull(codec, "codec");
    }

    @Nonnull
    public String getKey() {
        return key;
    }

    @Nonnull
    public Codec<T> getChildCodec() {
        return codec;
    }
}
