/* Stand-in for the host's asset map (stubs/, not the real server): assets by string id and by numeric index, in registration order. */
package com.hypixel.hytale.assetstore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetMap<T> {
    private final List<T> byIndex = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> indexes = new ConcurrentHashMap<>();

    public synchronized int register(String id, T asset) {
        Integer existing = indexes.get(id);
        if (existing != null) {
            byIndex.set(existing, asset);
            return existing;
        }
        byIndex.add(asset);
        indexes.put(id, byIndex.size() - 1);
        return byIndex.size() - 1;
    }

    public T getAsset(int index) {
        return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null;
    }

    public T getAsset(String id) {
        Integer index = indexes.get(id);
        return index == null ? null : byIndex.get(index);
    }

    /** The asset's index, or -1 when no asset has that id. */
    public int getIndex(String id) {
        Integer index = indexes.get(id);
        return index == null ? -1 : index;
    }
}
