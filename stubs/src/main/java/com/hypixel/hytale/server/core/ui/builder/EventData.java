/* Stand-in for the host's EventData (stubs/, not the real server): the key/value pairs a UI binding sends; an @key's value names an element value. */
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventData {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public static EventData of(String key, String value) {
        EventData data = new EventData();
        data.entries.put(key, value);
        return data;
    }

    public Map<String, String> entries() {
        return entries;
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
