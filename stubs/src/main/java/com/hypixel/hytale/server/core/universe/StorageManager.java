/* Stand-in for the host's universe storage manager (stubs/, not the real server): runs a save. */
package com.hypixel.hytale.server.core.universe;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public class StorageManager {
    /** Runs the write now and returns its future; a throwing write completes exceptionally. */
    public CompletableFuture<Void> doSave(Path path, Supplier<CompletableFuture<Void>> write) {
        try {
            return write.get();
        } catch (Throwable t) {
            return CompletableFuture.failedFuture(t);
        }
    }
}
