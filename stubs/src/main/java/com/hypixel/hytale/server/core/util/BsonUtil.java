/* Stand-in for the host's BsonUtil type (stubs/, not the real server): reads and writes BSON documents as JSON files. */
package com.hypixel.hytale.server.core.util;

import org.bson.BsonDocument;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import javax.annotation.Nonnull;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;

/** JSON file I/O for BSON documents. The work runs on the calling thread; the futures are already done. */
public final class BsonUtil {

    private static final JsonWriterSettings JSON = JsonWriterSettings.builder()
            .outputMode(JsonMode.RELAXED)
            .indent(true)
            .build();

    private BsonUtil() {
    }

    /** Completes with the parsed document, with null for a missing or blank file, or exceptionally on an error. */
    @Nonnull
    public static CompletableFuture<BsonDocument> readDocument(@Nonnull Path path) {
        try {
            String text = Files.readString(path, StandardCharsets.UTF_8);
            if (text.isBlank()) {
                return CompletableFuture.completedFuture(null);
            }
            return CompletableFuture.completedFuture(BsonDocument.parse(text));
        } catch (NoSuchFileException e) {
            return CompletableFuture.completedFuture(null);
        } catch (IOException | RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Writes indented relaxed JSON through a temp file in the same folder, then moves it into place. */
    @Nonnull
    public static CompletableFuture<Void> writeDocument(@Nonnull Path path, @Nonnull BsonDocument document) {
        try {
            Path parent = path.toAbsolutePath().getParent();
            Files.createDirectories(parent);
            Path temp = Files.createTempFile(parent, path.getFileName().toString(), ".tmp");
            try {
                Files.writeString(temp, document.toJson(JSON) + System.lineSeparator(), StandardCharsets.UTF_8);
                try {
                    Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                Files.deleteIfExists(temp);
            }
            return CompletableFuture.completedFuture(null);
        } catch (IOException | RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
