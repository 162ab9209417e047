/* Stand-in for the host's EventRegistry (stubs/, not the real server): global event listeners. */
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.standin.Host;

import java.util.function.Consumer;

public class EventRegistry {
    public <E> void registerGlobal(Class<E> type, Consumer<E> listener) {
        Host.listen(type, listener);
    }
}
