/* Stand-in for the host's Universe (stubs/, not the real server): the worlds of the running server and its folder. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {
    private static volatile Universe instance;

    private final Path path;
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final StorageManager storageManager = new StorageManager();

    public Universe(Path path) {
        this.path = path;
        instance = this;
    }

    public static Universe get() {
        return instance;
    }

    public Map<String, World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        return name == null ? null : worlds.get(name);
    }

    public Path getPath() {
        return path;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }
}
